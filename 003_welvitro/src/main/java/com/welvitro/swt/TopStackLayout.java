package com.welvitro.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.forms.widgets.ILayoutExtension;
import org.eclipse.ui.forms.widgets.SizeCache;

/**
 * A stack layout like SWT's StackLayout: only topControl is visible and fills the composite. Unlike
 * StackLayout, the composite takes the size of topControl alone, not that of its largest child,
 * so it shrinks or grows when another control is put on top (after a layout).
 */
public class TopStackLayout extends Layout implements ILayoutExtension {
    /**
     * The child shown; none is shown while it is null.
     */
    public Control topControl;

    public TopStackLayout() {
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        // A disposed top control or one under another composite counts as none and gives a size of
        // zero. A hint overrides the computed size; for example, a width hint of 200 gives 200
        // whatever the top control wants.
        Point size = hasTop(composite) ? topControl.computeSize(wHint, hHint, flushCache) : new Point(0, 0);
        if (wHint != SWT.DEFAULT) {
            size.x = wHint;
        }
        if (hHint != SWT.DEFAULT) {
            size.y = hHint;
        }
        return size;
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        Rectangle area = composite.getClientArea();
        for (Control child : composite.getChildren()) {
            // Only the top control gets new bounds. The others keep their old bounds, but they are
            // hidden.
            if (child == topControl) {
                child.setBounds(area);
            }
            child.setVisible(child == topControl);
        }
    }

    @Override
    protected boolean flushCache(Control control) {
        // This layout keeps no size cache of its own, so there is never anything left to flush.
        return true;
    }

    public int computeMinimumWidth(Composite parent, boolean changed) {
        return hasTop(parent) ? topSizeCache(changed).computeMinimumWidth() : 0;
    }

    public int computeMaximumWidth(Composite parent, boolean changed) {
        return hasTop(parent) ? topSizeCache(changed).computeMaximumWidth() : 0;
    }

    private boolean hasTop(Composite composite) {
        // The top control must be a live child of this composite. Otherwise the minimum and
        // maximum widths are 0.
        return topControl != null && !topControl.isDisposed() && topControl.getParent() == composite;
    }

    private SizeCache topSizeCache(boolean changed) {
        // The cache is new on each call, so no size is kept from one call to the next.
        SizeCache cache = new SizeCache(topControl);
        cache.flush(changed);
        return cache;
    }
}
