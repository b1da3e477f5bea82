/*
 * Holds listeners in insertion order with no duplicates, where a duplicate is the same object or,
 * in EQUALITY mode, an equal one. Every public method locks the list object, and getListeners
 * hands out a copy, so callers can notify listeners while others add or remove.
 */
package com.welvitro.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe list of listeners without duplicates; getListeners() returns a snapshot that may
 * be iterated while listeners are added or removed.
 */
public class ListenerList<T> {
    private final ComparisonMode mode;
    private final List<T> listeners = new ArrayList<T>();

    public ListenerList() {
        this(ComparisonMode.EQUALITY);
    }

    public ListenerList(ComparisonMode mode) {
        this.mode = mode;
    }

    /**
     * Linear scan, so each add and remove costs time in proportion to the count; it reads the list
     * unguarded and relies on the caller holding the lock.
     */
    private int indexOf(T listener) {
        for (int i = 0; i < listeners.size(); i++) {
            T other = listeners.get(i);
            if (other == listener || (mode == ComparisonMode.EQUALITY && other.equals(listener))) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void add(T listener) {
        // Adding a listener already present does nothing, so a single remove takes it out fully.
        if (indexOf(listener) < 0) {
            listeners.add(listener);
        }
    }

    public synchronized void remove(T listener) {
        int index = indexOf(listener);
        if (index >= 0) {
            listeners.remove(index);
        }
    }

    public synchronized List<T> getListeners() {
        return new ArrayList<T>(listeners);
    }
}
