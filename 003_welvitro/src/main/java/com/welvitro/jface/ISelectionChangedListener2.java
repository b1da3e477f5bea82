package com.welvitro.jface;

import java.util.List;

/**
 * Told when the selection of a viewer changes, with the newly selected elements.
 */
public interface ISelectionChangedListener2<E> {
    /**
     * An empty list means nothing is selected now.
     */
    void selectionChanged(List<E> selection);
}
