package com.welvitro.jface;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A typed viewer filter choosing which elements of type E a viewer shows, the typed counterpart of
 * JFace's ViewerFilter.
 */
public abstract class ViewerFilter2<E> {
    /**
     * One adapter per filter, so the viewer always gets the same JFace filter.
     */
    private final ViewerFilter adapter = new ViewerFilter() {
        @Override
        @SuppressWarnings("unchecked")
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            // Unchecked: elements are taken to be of type E.
            return ViewerFilter2.this.select(viewer, parentElement, (E) element);
        }
    };

    public ViewerFilter2() {
    }

    /**
     * Whether the viewer shows the element, a child of parentElement.
     */
    public abstract boolean select(Viewer viewer, Object parentElement, E element);

    /**
     * The JFace filter given to the viewer for this filter.
     */
    ViewerFilter getAdapter() {
        return adapter;
    }
}
