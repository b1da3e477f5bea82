package com.welvitro.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite whose default size is zero: asked for its size with no width hint it answers a zero
 * width (and a zero height unless a height hint is given), so it never widens the layout it is in;
 * given a width, it answers the size its children need at that width. Meant for wrapping content
 * in a wrapping layout, which gives it the width of its cell.
 */
public class ZeroDefaultSizeComposite extends Composite {
    public ZeroDefaultSizeComposite(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // This throws if the widget is disposed or is used off its UI thread.
        checkWidget();
        if (wHint == SWT.DEFAULT) {
            // For example, a width hint of DEFAULT with a height hint of 40 gives (0, 40).
            return new Point(0, hHint == SWT.DEFAULT ? 0 : hHint);
        }
        return super.computeSize(wHint, hHint, changed);
    }
}
