package com.welvitro.util;

import java.util.Iterator;

/**
 * General helpers.
 */
public class SmartBearUtils {
    private SmartBearUtils() {
    }

    /**
     * @return the first element, or null when there is none
     */
    public static <T> T getFirstObject(T[] objects) {
        return objects == null || objects.length == 0 ? null : objects[0];
    }

    /**
     * @return the first element, or null when there is none
     */
    public static <T> T getFirstObject(Iterable<? extends T> objects) {
        if (objects == null) {
            return null;
        }
        Iterator<? extends T> iterator = objects.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }
}
