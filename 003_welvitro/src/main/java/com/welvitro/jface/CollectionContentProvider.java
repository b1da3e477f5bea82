package com.welvitro.jface;

import java.util.Collection;

/**
 * The content provider of viewers whose input is the collection of their elements.
 */
public class CollectionContentProvider<E> implements IStructuredContentProvider2<Collection<? extends E>, E> {
    /**
     * One raw instance serves every E, as getElements returns the input unchanged.
     */
    @SuppressWarnings("rawtypes")
    private static final CollectionContentProvider INSTANCE = new CollectionContentProvider();

    @SuppressWarnings("unchecked")
    public static <E> IStructuredContentProvider2<Collection<? extends E>, E> getInstance() {
        return INSTANCE;
    }

    public Collection<? extends E> getElements(Collection<? extends E> input) {
        // Returned as is, null included.
        return input;
    }
}
