/*
 * Wraps a JFace ListViewer built on a given SWT List in the typed StructuredViewer2 face, and
 * gives that list as the control.
 */
package com.welvitro.jface;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.widgets.List;

/**
 * A typed face on a JFace list viewer.
 */
public class ListViewer2<I, E> extends StructuredViewer2<I, E> {
    private ListViewer2(ListViewer inner) {
        super(inner);
    }

    /**
     * List is the imported SWT widget, not java.util.List.
     */
    public static <I, E> ListViewer2<I, E> create(List list) {
        return new ListViewer2<I, E>(new ListViewer(list));
    }

    @Override
    public ListViewer getInner() {
        return (ListViewer) super.getInner();
    }

    @Override
    public List getControl() {
        return getInner().getList();
    }
}
