package com.welvitro.jface;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;

/**
 * A typed face on a JFace table viewer.
 */
public class TableViewer2<I, E> extends StructuredViewer2<I, E> {
    private TableViewer2(TableViewer inner) {
        super(inner);
    }

    public static <I, E> TableViewer2<I, E> create(Table table) {
        return new TableViewer2<I, E>(new TableViewer(table));
    }

    @Override
    public TableViewer getInner() {
        return (TableViewer) super.getInner();
    }

    public Table getTable() {
        return getInner().getTable();
    }
}
