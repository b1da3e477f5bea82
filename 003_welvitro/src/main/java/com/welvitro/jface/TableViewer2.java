package com.welvitro.jface;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * A typed face on a JFace table viewer.
 */
public class TableViewer2<I, E> extends StructuredViewer2<I, E> {
    /**
     * Private, so instances come only from create and the inner viewer is always a TableViewer,
     * which getInner's cast relies on.
     */
    private TableViewer2(TableViewer inner) {
        super(inner);
    }

    public static <I, E> TableViewer2<I, E> create(Table table) {
        // Wraps a table that already exists.
        return new TableViewer2<I, E>(new TableViewer(table));
    }

    /**
     * Creates the viewer on a new table with the given style in the parent.
     */
    public static <I, E> TableViewer2<I, E> create(Composite parent, int style) {
        return new TableViewer2<I, E>(new TableViewer(parent, style));
    }

    @Override
    public TableViewer getInner() {
        return (TableViewer) super.getInner();
    }

    @Override
    public Table getControl() {
        // Returns the Table, so callers need no cast.
        return getTable();
    }

    public Table getTable() {
        return getInner().getTable();
    }

    /**
     * Labels the rows (of a table without viewer columns) with styled cells.
     */
    public void setLabelProvider(StyledCellLabelProvider2<? super E> provider) {
        // For styled cells; the table must have no viewer columns, as the doc says.
        getInner().setLabelProvider(provider.getAdapter());
    }

    /**
     * Gives the table a context menu with the provider's actions for the selected rows.
     */
    public void setContextMenuProvider(IActionProvider<E> provider) {
        // Unlike TreeViewer2, the menu manager is not handed back.
        hookContextMenu(provider);
    }
}
