package com.welvitro.jface;

/**
 * A typed content provider that knows the viewer it serves and is told when the viewer's input
 * changes, the typed counterpart of a JFace IStructuredContentProvider.
 */
public abstract class StructuredContentProvider2<I, E> implements IStructuredContentProvider2<I, E> {
    /**
     * Set by StructuredViewer2 when the provider is given to it and again on every input change.
     */
    private StructuredViewer2<I, Object> viewer;

    public StructuredContentProvider2() {
    }

    /**
     * Called when the viewer's input changes; either input may be null (it is null as new input
     * when the viewer is disposed or drops this provider). Does nothing by default.
     */
    protected void doInputChanged(I oldInput, I newInput) {
    }

    /**
     * The viewer this provider was given to, or null before that.
     */
    protected StructuredViewer2<I, Object> getViewer() {
        return viewer;
    }

    @SuppressWarnings("unchecked")
    void setViewer(StructuredViewer2<?, ?> viewer) {
        // Unchecked: the viewer's input is taken to be of type I.
        this.viewer = (StructuredViewer2<I, Object>) viewer;
    }

    @SuppressWarnings("unchecked")
    void inputChanged(StructuredViewer2<?, ?> viewer, Object oldInput, Object newInput) {
        // The viewer is set first so that getViewer already answers inside doInputChanged.
        setViewer(viewer);
        doInputChanged((I) oldInput, (I) newInput);
    }
}
