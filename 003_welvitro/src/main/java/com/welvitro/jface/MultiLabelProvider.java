/*
 * Maps element types to typed label providers and serves them all through one JFace adapter. The
 * set method registers each provider and subscribes the adapter to its changes, which the adapter
 * reissues as JFace events. For each cell, text, image or tooltip request, the adapter looks up
 * the provider for the element in the type map and acts on which provider types it implements.
 * Disposing the adapter unsubscribes and disposes the registered providers.
 */
package com.welvitro.jface;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

/**
 * The labels of a viewer whose elements are of several types, each labelled by the provider set
 * for its type. A provider implementing ITableLabelProvider2 labels every column, a LabelProvider2
 * the first column only, and a CellLabelProvider2 fills the cells itself. The providers are
 * disposed with the viewer.
 */
public class MultiLabelProvider {
    private final TypeMap<BaseLabelProvider2<?>> providers = new TypeMap<BaseLabelProvider2<?>>();
    /**
     * One instance serves both as the listener added in set and as the label provider from
     * getAdapter, so provider changes reach the viewer through the object it listens to.
     */
    private final Adapter adapter = new Adapter();

    public MultiLabelProvider() {
    }

    public <T> void set(Class<T> type, BaseLabelProvider2<? super T> provider) {
        providers.put(type, provider);
        // A provider set for several types is subscribed only once, since addListener skips a
        // listener that is already there.
        provider.addListener(adapter);
    }

    /**
     * The JFace label provider given to the viewer.
     */
    CellLabelProvider getAdapter() {
        return adapter;
    }

    /**
     * Adapts the registered providers to JFace.
     */
    private final class Adapter extends CellLabelProvider implements ILabelProvider, BaseLabelProvider2.Listener {
        @Override
        @SuppressWarnings("unchecked")
        public void update(ViewerCell cell) {
            Object element = cell.getElement();
            // Null when no provider is set for the element; the fallbacks below then show toString
            // in column 0, empty text in other columns and no image.
            BaseLabelProvider2<?> provider = providers.get(element);
            if (provider instanceof CellLabelProvider2) {
                ((CellLabelProvider2<Object>) provider).update(cell, element);
            } else {
                String text = getColumnText(provider, element, cell.getColumnIndex());
                // A null text from a provider is shown as empty.
                cell.setText(text == null ? "" : text);
                cell.setImage(getColumnImage(provider, element, cell.getColumnIndex()));
            }
        }

        @SuppressWarnings("unchecked")
        public String getText(Object element) {
            BaseLabelProvider2<?> provider = providers.get(element);
            // ColumnLabelProvider2 does not itself implement ILabelProvider2, so without this
            // check its text would fall back to toString.
            if (provider instanceof ColumnLabelProvider2) {
                return ((ColumnLabelProvider2<Object>) provider).getText(element);
            }
            return getColumnText(provider, element, 0);
        }

        public Image getImage(Object element) {
            return getColumnImage(providers.get(element), element, 0);
        }

        @Override
        @SuppressWarnings("unchecked")
        public String getToolTipText(Object element) {
            BaseLabelProvider2<?> provider = providers.get(element);
            if (provider instanceof CellLabelProvider2) {
                return ((CellLabelProvider2<Object>) provider).getToolTipText(element);
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        private String getColumnText(BaseLabelProvider2<?> provider, Object element, int columnIndex) {
            // A table provider answers every column; for any other provider, columns after the
            // first are left blank.
            if (provider instanceof ITableLabelProvider2) {
                return ((ITableLabelProvider2<Object>) provider).getColumnText(element, columnIndex);
            }
            if (columnIndex != 0) {
                return "";
            }
            if (provider instanceof ILabelProvider2) {
                return ((ILabelProvider2<Object>) provider).getText(element);
            }
            // For example, an Integer 42 with no provider shows "42" in column 0.
            return element == null ? "" : element.toString();
        }

        @SuppressWarnings("unchecked")
        private Image getColumnImage(BaseLabelProvider2<?> provider, Object element, int columnIndex) {
            if (provider instanceof ITableLabelProvider2) {
                return ((ITableLabelProvider2<Object>) provider).getColumnImage(element, columnIndex);
            }
            // Providers that are neither table nor LabelProvider2, such as cell providers reached
            // through getImage, give no image.
            if (columnIndex == 0 && provider instanceof LabelProvider2) {
                return ((LabelProvider2<Object>) provider).getImage(element);
            }
            return null;
        }

        public void labelProviderChanged(LabelProviderChangedEvent2<?> event) {
            // Reissued with this adapter as the source, since the viewer listens to the adapter; a
            // null element becomes a JFace event for all labels.
            fireLabelProviderChanged(event.toJFace(this));
        }

        @Override
        public void dispose() {
            for (BaseLabelProvider2<?> provider : providers.distinctValues()) {
                // Unsubscribed first, so the provider no longer calls back into this disposed
                // adapter.
                provider.removeListener(this);
                provider.dispose();
            }
            super.dispose();
        }
    }
}
