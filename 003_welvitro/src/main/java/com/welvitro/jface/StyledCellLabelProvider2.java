package com.welvitro.jface;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;

/**
 * A typed cell label provider whose cells are drawn with the style ranges set in update, the typed
 * counterpart of JFace's StyledCellLabelProvider.
 */
public abstract class StyledCellLabelProvider2<E> extends CellLabelProvider2<E> {
    public StyledCellLabelProvider2() {
    }

    /**
     * Called when the provider is given to a viewer or a column (null when it labels the whole
     * viewer). Overriders must call super, which installs the owner drawing of the styles.
     */
    protected void initialize(ColumnViewer viewer, ViewerColumn column) {
        ((StyledAdapter<?>) getAdapter()).initializeOwnerDraw(viewer, column);
    }

    /**
     * Whether the element's tooltip is shown as a native tooltip rather than a JFace one.
     */
    public boolean useNativeToolTip(E element) {
        return false;
    }

    @Override
    CellLabelProvider createAdapter() {
        // The adapter is a JFace StyledCellLabelProvider so the viewer draws the style ranges.
        return new StyledAdapter<E>(this);
    }

    /**
     * Adapts a typed styled cell label provider to JFace.
     */
    private static final class StyledAdapter<E> extends StyledCellLabelProvider implements BaseLabelProvider2.Listener {
        private final StyledCellLabelProvider2<E> provider;

        StyledAdapter(StyledCellLabelProvider2<E> provider) {
            this.provider = provider;
            // Label changes the typed provider announces are forwarded to the viewer.
            provider.addListener(this);
        }

        @Override
        public void initialize(ColumnViewer viewer, ViewerColumn column) {
            // JFace calls this; it goes through the typed provider so overriders run, and owner
            // drawing is installed only when they call super.
            provider.initialize(viewer, column);
        }

        void initializeOwnerDraw(ColumnViewer viewer, ViewerColumn column) {
            // Reaches JFace's own initialize, which this class overrides.
            super.initialize(viewer, column);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void update(ViewerCell cell) {
            // Table items are reused for other elements, so styles left from an earlier element
            // are cleared; the provider sets the ones it wants.
            cell.setStyleRanges(null);
            provider.update(cell, (E) cell.getElement());
            // Repaints the cell so the styles are drawn.
            super.update(cell);
        }

        @Override
        @SuppressWarnings("unchecked")
        public String getToolTipText(Object element) {
            return provider.getToolTipText((E) element);
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean useNativeToolTip(Object element) {
            // Passed to JFace, which then shows either a native or a JFace tooltip.
            return provider.useNativeToolTip((E) element);
        }

        public void labelProviderChanged(LabelProviderChangedEvent2<?> event) {
            fireLabelProviderChanged(event.toJFace(this));
        }

        @Override
        public void dispose() {
            // Same order as the other adapters: stop listening, dispose the provider, then release
            // JFace's listeners.
            provider.removeListener(this);
            provider.dispose();
            super.dispose();
        }
    }
}
