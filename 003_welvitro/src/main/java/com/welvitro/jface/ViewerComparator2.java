package com.welvitro.jface;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * A typed viewer comparator sorting elements of type E, the typed counterpart of JFace's
 * ViewerComparator. By default elements are sorted by category, then by their label text.
 */
public class ViewerComparator2<E> {
    /**
     * One adapter per comparator, so the viewer always gets the same JFace comparator.
     */
    private final Adapter adapter = new Adapter();

    public ViewerComparator2() {
    }

    /**
     * The category of the element; elements of a lower category sort first. 0 by default.
     */
    public int category(Object element) {
        return 0;
    }

    /**
     * Negative, zero or positive as e1 sorts before, with or after e2. By default compares the
     * categories, then the label texts given by the viewer's label provider.
     */
    public int compare(Viewer viewer, E e1, E e2) {
        // Goes to JFace's compare directly; calling adapter.compare would come back into this
        // method.
        return adapter.defaultCompare(viewer, e1, e2);
    }

    /**
     * The JFace comparator given to the viewer for this comparator.
     */
    ViewerComparator getAdapter() {
        return adapter;
    }

    /**
     * Adapts this comparator to JFace.
     */
    private final class Adapter extends ViewerComparator {
        @Override
        public int category(Object element) {
            // Lets JFace's default compare use the category given here.
            return ViewerComparator2.this.category(element);
        }

        @Override
        @SuppressWarnings("unchecked")
        public int compare(Viewer viewer, Object e1, Object e2) {
            return ViewerComparator2.this.compare(viewer, (E) e1, (E) e2);
        }

        int defaultCompare(Viewer viewer, Object e1, Object e2) {
            // JFace's default: categories first, then label texts.
            return super.compare(viewer, e1, e2);
        }
    }
}
