package com.welvitro.jface;

import java.util.Collection;

/**
 * A typed content provider for the interior nodes of a tree: the children of a parent of type P in
 * a tree viewer whose input is of type I. It is registered for its parent type in a
 * MultiContentProvider.
 */
public abstract class InteriorTreeContentProvider2<I, P, E> {
    /**
     * Typed with Object elements, as the tree mixes nodes of several types.
     */
    private StructuredViewer2<I, Object> viewer;

    public InteriorTreeContentProvider2() {
    }

    public abstract Collection<? extends E> getChildren(P parent);

    /**
     * Whether the parent has children, used to show its expander; by default whether getChildren
     * is not empty.
     */
    public boolean hasChildren(P parent) {
        // Builds the children just to test them; override this when building them is costly. A
        // null result means no children.
        Collection<? extends E> children = getChildren(parent);
        return children != null && !children.isEmpty();
    }

    /**
     * Called when the tree's input changes; either input may be null. Does nothing by default.
     */
    protected void doInputChanged(I oldInput, I newInput) {
    }

    /**
     * The tree viewer this provider serves, or null before it is given an input.
     */
    protected StructuredViewer2<I, Object> getViewer() {
        return viewer;
    }

    @SuppressWarnings("unchecked")
    void setViewer(StructuredViewer2<?, ?> viewer) {
        // Unchecked: the viewer's input must be of type I.
        this.viewer = (StructuredViewer2<I, Object>) viewer;
    }

    @SuppressWarnings("unchecked")
    void inputChanged(StructuredViewer2<?, ?> viewer, Object oldInput, Object newInput) {
        // The viewer is set first, so getViewer works inside doInputChanged.
        setViewer(viewer);
        doInputChanged((I) oldInput, (I) newInput);
    }
}
