package com.welvitro.jface;

import java.util.List;

/**
 * Told when the user opens (double-clicks or presses Enter on) the selected elements.
 */
public interface IOpenListener2<E> {
    /**
     * Gets the elements selected when the open happened.
     */
    void open(List<E> elements);
}
