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
        // A null array counts as having no element.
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

    /**
     * Throws the throwable again if it is a RuntimeException or an Error; does nothing otherwise.
     */
    public static void rethrowIfUnchecked(Throwable throwable) {
        // A null or checked throwable falls through, so the caller can wrap it.
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
    }
}
