/*
 * Holds two fixed values of independent types, made by the constructor or the of() factory, and
 * read through getA() and getB().
 */
package com.welvitro.collections;

/**
 * Two values handed around together.
 */
public class Pair<A, B> {
    private final A a;
    private final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public static <A, B> Pair<A, B> of(A a, B b) {
        return new Pair<A, B>(a, b);
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }
}
