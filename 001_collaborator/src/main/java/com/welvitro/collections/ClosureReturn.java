package com.welvitro.collections;

/**
 * Carries a value out of a closure, such as a Runnable run on another thread.
 */
public class ClosureReturn<T> {
    /**
     * The field is volatile, so a value set on one thread is seen by a reader on another. It is
     * null until set.
     */
    private volatile T value;

    public static <T> ClosureReturn<T> create() {
        return new ClosureReturn<T>();
    }

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
