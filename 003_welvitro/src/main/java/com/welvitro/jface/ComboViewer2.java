/*
 * Wraps a JFace ComboViewer built on a given SWT Combo in the typed StructuredViewer2 face, and
 * narrows getInner and getControl to the combo types.
 */
package com.welvitro.jface;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.widgets.Combo;

/**
 * A typed face on a JFace combo viewer.
 */
public class ComboViewer2<I, E> extends StructuredViewer2<I, E> {
    private ComboViewer2(ComboViewer inner) {
        super(inner);
    }

    /**
     * The constructor is private, so instances come only from here, each on a new ComboViewer for
     * the given combo.
     */
    public static <I, E> ComboViewer2<I, E> create(Combo combo) {
        return new ComboViewer2<I, E>(new ComboViewer(combo));
    }

    @Override
    public ComboViewer getInner() {
        return (ComboViewer) super.getInner();
    }

    @Override
    public Combo getControl() {
        return getCombo();
    }

    public Combo getCombo() {
        return getInner().getCombo();
    }
}
