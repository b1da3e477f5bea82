package com.welvitro.jface;

import java.util.Collection;

/**
 * A typed content provider: the elements of an input of type I.
 */
public interface IStructuredContentProvider2<I, E> {
    /**
     * MultiContentProvider takes a null result as no children.
     */
    Collection<? extends E> getElements(I input);
}
