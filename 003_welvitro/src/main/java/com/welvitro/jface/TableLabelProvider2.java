package com.welvitro.jface;

/**
 * A typed label provider for the columns of a table or tree, the typed counterpart of a JFace
 * BaseLabelProvider implementing ITableLabelProvider.
 */
public abstract class TableLabelProvider2<E> extends BaseLabelProvider2<E> implements ITableLabelProvider2<E> {
    /**
     * Subclasses label each column through the ITableLabelProvider2 methods.
     */
    public TableLabelProvider2() {
    }
}
