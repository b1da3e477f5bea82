package com.welvitro.jface;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * A typed label provider that fills the cells of a column viewer with the labels of elements of
 * type E, the typed counterpart of JFace's CellLabelProvider.
 */
public abstract class CellLabelProvider2<E> extends BaseLabelProvider2<E> {
    private CellLabelProvider adapter;

    public CellLabelProvider2() {
    }

    /**
     * Sets the text, image and styles of the cell showing the element.
     */
    public abstract void update(ViewerCell cell, E element);

    /**
     * The tooltip of the element's cell, or null for none; shown only when tooltips are enabled on
     * the viewer (ColumnViewerToolTipSupport).
     */
    public String getToolTipText(E element) {
        return null;
    }

    /**
     * The JFace label provider given to the viewer for this provider; made once.
     */
    final CellLabelProvider getAdapter() {
        // Made on first use and kept, so the viewer and the listener registration share one
        // adapter.
        if (adapter == null) {
            adapter = createAdapter();
        }
        return adapter;
    }

    /**
     * Package-private hook for subclasses that need another JFace adapter.
     */
    CellLabelProvider createAdapter() {
        return new Adapter<E>(this);
    }

    /**
     * Adapts a typed cell label provider to JFace.
     */
    private static final class Adapter<E> extends CellLabelProvider implements BaseLabelProvider2.Listener {
        private final CellLabelProvider2<E> provider;

        Adapter(CellLabelProvider2<E> provider) {
            this.provider = provider;
            // Registered at creation, so changes fired by the typed provider reach the viewer
            // through this adapter.
            provider.addListener(this);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void update(ViewerCell cell) {
            // Unchecked cast: the viewer must hold only elements of type E.
            provider.update(cell, (E) cell.getElement());
        }

        @Override
        @SuppressWarnings("unchecked")
        public String getToolTipText(Object element) {
            return provider.getToolTipText((E) element);
        }

        public void labelProviderChanged(LabelProviderChangedEvent2<?> event) {
            // Rewrapped with this adapter as source, so the viewer sees the change coming from the
            // label provider it was given.
            fireLabelProviderChanged(event.toJFace(this));
        }

        @Override
        public void dispose() {
            provider.removeListener(this);
            provider.dispose();
            super.dispose();
        }
    }
}
