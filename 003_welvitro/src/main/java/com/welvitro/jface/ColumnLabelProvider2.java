package com.welvitro.jface;

import org.eclipse.jface.viewers.ViewerCell;

/**
 * A typed cell label provider that shows a text per element, the typed counterpart of JFace's
 * ColumnLabelProvider. Subclasses override getText, or update for more than the text.
 */
public class ColumnLabelProvider2<E> extends CellLabelProvider2<E> {
    public ColumnLabelProvider2() {
    }

    @Override
    public void update(ViewerCell cell, E element) {
        // Sets only the text. Override update to set the image or styles.
        cell.setText(getText(element));
    }

    public String getText(E element) {
        // Null shows as an empty text.
        return element == null ? "" : element.toString();
    }
}
