package com.welvitro.jface;

import org.eclipse.swt.graphics.Image;

/**
 * A typed label provider: the text and image of an element of type E.
 */
public class LabelProvider2<E> {
    public String getText(E element) {
        return element == null ? "" : element.toString();
    }

    public Image getImage(E element) {
        return null;
    }
}
