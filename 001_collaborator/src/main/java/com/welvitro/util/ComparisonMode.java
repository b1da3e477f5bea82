package com.welvitro.util;

/**
 * How a {@link ListenerList} tells whether two listeners are the same.
 */
public enum ComparisonMode {
    /**
     * EQUALITY uses equals, with the same object always matching; IDENTITY matches only the same
     * object.
     */
    EQUALITY, IDENTITY
}
