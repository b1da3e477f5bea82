package com.welvitro.jface;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Sorts the elements of a viewer whose elements are of several types with the comparator set for
 * their type. Elements whose types share a comparator are sorted by it; otherwise elements keep
 * the order in which their comparators were set, and elements of unregistered types keep the
 * content provider's order after them.
 */
public class MultiViewerComparator {
    private final TypeMap<ViewerComparator2<?>> comparators = new TypeMap<ViewerComparator2<?>>();
    private final Adapter adapter = new Adapter();

    public MultiViewerComparator() {
    }

    /**
     * With "? super T" one comparator can serve several types, whose elements then sort together
     * by it.
     */
    public <T> void set(Class<T> type, ViewerComparator2<? super T> comparator) {
        comparators.put(type, comparator);
    }

    /**
     * The JFace comparator given to the viewer.
     */
    ViewerComparator getAdapter() {
        return adapter;
    }

    /**
     * Adapts the registered comparators to JFace.
     */
    private final class Adapter extends ViewerComparator {
        @Override
        public int category(Object element) {
            ViewerComparator2<?> comparator = comparators.get(element);
            // Null elements and unregistered types get category 0.
            return comparator == null ? 0 : comparator.category(element);
        }

        @Override
        @SuppressWarnings("unchecked")
        public int compare(Viewer viewer, Object e1, Object e2) {
            ViewerComparator2<?> c1 = comparators.get(e1);
            ViewerComparator2<?> c2 = comparators.get(e2);
            // Also true when both are unregistered: they compare equal and keep the content
            // provider's order.
            if (c1 == c2) {
                return c1 == null ? 0 : ((ViewerComparator2<Object>) c1).compare(viewer, e1, e2);
            }
            // Different comparators order by rank. E.g. set(A, c1), set(B, c2), set(C, c1) ranks
            // c1 0 and c2 1, so A and C elements come before B elements.
            return Integer.compare(rank(c1), rank(c2));
        }

        private int rank(ViewerComparator2<?> comparator) {
            // MAX_VALUE puts unregistered types after every registered one.
            return comparator == null ? Integer.MAX_VALUE : comparators.rank(comparator);
        }
    }
}
