package com.welvitro.jface;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A typed face on a JFace table viewer column, whose cells show elements of type E.
 */
public class TableViewerColumn2<E> {
    private final TableViewerColumn inner;

    /**
     * Makes a viewer column of an existing column of the viewer's table.
     */
    public TableViewerColumn2(TableViewer2<?, ? extends E> viewer, TableColumn column) {
        // The column must belong to the viewer's table.
        this.inner = new TableViewerColumn(viewer.getInner(), column);
    }

    /**
     * Adds a new column at the end of the viewer's table.
     */
    public static <E> TableViewerColumn2<E> create(TableViewer2<?, ? extends E> viewer) {
        // The new column is added after the existing ones, with no style bits.
        return new TableViewerColumn2<E>(viewer, new TableColumn(viewer.getTable(), SWT.NONE));
    }

    public TableColumn getColumn() {
        return inner.getColumn();
    }

    public void setLabelProvider(CellLabelProvider2<? super E> provider) {
        // The provider's JFace adapter labels this column's cells only.
        inner.setLabelProvider(provider.getAdapter());
    }

    public void setEditingSupport(EditingSupport editingSupport) {
        // Passed through untyped.
        inner.setEditingSupport(editingSupport);
    }
}
