package com.welvitro.util;

import java.util.HashSet;

/**
 * Makes new, modifiable hash sets.
 */
public class HashSets {
    private HashSets() {
    }

    /**
     * @return a new empty set
     */
    public static <T> HashSet<T> emptyHashSet() {
        // Modifiable, unlike Collections.emptySet.
        return new HashSet<T>();
    }

    /**
     * @return a new set holding the one element, which may be null
     */
    public static <T> HashSet<T> singletonHashSet(T element) {
        // Modifiable, unlike Collections.singleton, so the caller may add more elements.
        HashSet<T> set = new HashSet<T>();
        set.add(element);
        return set;
    }
}
