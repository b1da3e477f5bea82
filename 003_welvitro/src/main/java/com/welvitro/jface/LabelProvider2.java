package com.welvitro.jface;

import org.eclipse.swt.graphics.Image;

/**
 * A typed label provider: the text and image of an element of type E. A subclass that also
 * implements ITableLabelProvider2 labels each column of a table.
 */
public class LabelProvider2<E> extends BaseLabelProvider2<E> implements ILabelProvider2<E> {
    public String getText(E element) {
        // Null shows as an empty text.
        return element == null ? "" : element.toString();
    }

    public Image getImage(E element) {
        // No image by default. MultiLabelProvider asks for it for column 0 only.
        return null;
    }
}
