package com.welvitro.jface;

import org.eclipse.swt.graphics.Image;

/**
 * A typed label provider for the columns of a table.
 */
public interface ITableLabelProvider2<E> {
    /**
     * columnIndex counts from 0. In MultiLabelProvider, column 0 also gives the plain text.
     */
    String getColumnText(E element, int columnIndex);

    Image getColumnImage(E element, int columnIndex);
}
