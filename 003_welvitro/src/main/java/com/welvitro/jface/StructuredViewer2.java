/*
 * Wraps a JFace StructuredViewer so that callers work with a typed input, typed elements and
 * element lists instead of Object arrays and ISelection. Each typed content provider, label
 * provider, comparator, filter and listener is handed to the inner viewer as a JFace adapter,
 * which casts elements back to E before delegating. Selections reach callers as new ArrayLists,
 * empty when the selection is not structured. A StructuredContentProvider2 is given this viewer
 * when it is set and again on every input change, through ContentAdapter. hookContextMenu disposes
 * the previous menu manager before building a new one.
 */
package com.welvitro.jface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchActionConstants;

/**
 * A typed face on a JFace structured viewer whose input is of type I and whose elements are of
 * type E.
 */
public abstract class StructuredViewer2<I, E> {
    private final StructuredViewer inner;
    /**
     * The typed provider as it was given. The inner viewer holds only its ContentAdapter, so
     * getContentProvider returns this field.
     */
    private IStructuredContentProvider2<? super I, E> contentProvider;
    /**
     * Manager of the menu built by the last hookContextMenu call, or null. It is kept so that a
     * later call can dispose it.
     */
    private MenuManager contextMenuManager;

    protected StructuredViewer2(StructuredViewer inner) {
        this.inner = inner;
    }

    public StructuredViewer getInner() {
        return inner;
    }

    public Control getControl() {
        return inner.getControl();
    }

    /**
     * A StructuredContentProvider2 is told the viewer at once and every input change afterwards.
     */
    public void setContentProvider(IStructuredContentProvider2<? super I, E> provider) {
        this.contentProvider = provider;
        // The provider learns its viewer here, even before any input is set.
        if (provider instanceof StructuredContentProvider2) {
            ((StructuredContentProvider2<?, ?>) provider).setViewer(this);
        }
        // Each call wraps the provider in a new adapter. The inner viewer never sees the typed
        // provider itself.
        inner.setContentProvider(new ContentAdapter(provider));
    }

    public IStructuredContentProvider2<? super I, E> getContentProvider() {
        return contentProvider;
    }

    /**
     * A provider that also implements ITableLabelProvider2 labels each column.
     */
    public void setLabelProvider(LabelProvider2<? super E> provider) {
        // The adapter is chosen by the provider's runtime type. TableLabelAdapter also implements
        // ITableLabelProvider, which table viewers use for per-column labels.
        inner.setLabelProvider(provider instanceof ITableLabelProvider2 ? new TableLabelAdapter<E>(provider)
                : new LabelAdapter<E>(provider));
    }

    /**
     * Null stops sorting.
     */
    public void setComparator(ViewerComparator2<? super E> comparator) {
        // getAdapter returns the JFace comparator that the ViewerComparator2 holds in a final
        // field, so setting the same comparator again passes the same object.
        inner.setComparator(comparator == null ? null : comparator.getAdapter());
    }

    public void addFilter(ViewerFilter2<? super E> filter) {
        // Filters accumulate. Each ViewerFilter2 contributes its single JFace filter from
        // getAdapter.
        inner.addFilter(filter.getAdapter());
    }

    public void setInput(I input) {
        inner.setInput(input);
    }

    @SuppressWarnings("unchecked")
    public I getInput() {
        // Unchecked cast. An input of another type, set directly on the inner viewer, fails only
        // where the caller uses it as I.
        return (I) inner.getInput();
    }

    /**
     * The selected elements, in the viewer's order; empty when nothing is selected.
     */
    public List<E> getSelection() {
        // toList copies the elements, so changing the returned list leaves the viewer's selection
        // alone.
        return toList(inner.getSelection());
    }

    /**
     * Selects the given elements (those the viewer shows) and tells the selection listeners.
     */
    public void setSelection(List<? extends E> selection) {
        // The caller's list is copied first, so the caller's later changes to it do not reach the
        // selection.
        inner.setSelection(new StructuredSelection(new ArrayList<E>(selection)));
    }

    public void addSelectionChangedListener(final ISelectionChangedListener2<E> listener) {
        inner.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Each listener gets its own copied list of the new selection.
                listener.selectionChanged(StructuredViewer2.<E>toList(event.getSelection()));
            }
        });
    }

    public void addOpenListener(final IOpenListener2<E> listener) {
        inner.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                // The opened elements come from the event's selection, converted the same way as
                // for selection listeners.
                listener.open(StructuredViewer2.<E>toList(event.getSelection()));
            }
        });
    }

    public void refresh() {
        inner.refresh();
    }

    /**
     * Re-reads the elements from the content provider; updateLabels also relabels the elements
     * that were already shown.
     */
    public void refresh(boolean updateLabels) {
        inner.refresh(updateLabels);
    }

    /**
     * Re-reads the element and what is below it.
     */
    public void refresh(E element, boolean updateLabels) {
        inner.refresh(element, updateLabels);
    }

    /**
     * Relabels the element; properties names what changed, null meaning anything.
     */
    public void update(E element, String[] properties) {
        inner.update(element, properties);
    }

    /**
     * Gives the control a context menu whose actions come from the provider for the selection at
     * the time the menu opens. Workbench contributions, if the menu is registered, follow them.
     */
    MenuManager hookContextMenu(final IActionProvider<E> provider) {
        // Hooking again disposes the earlier manager, so only the newest menu manager is kept in
        // the field.
        if (contextMenuManager != null) {
            contextMenuManager.dispose();
        }
        final MenuManager menuManager = new MenuManager();
        // With removeAllWhenShown, the menu is emptied before each showing. The listener below
        // then rebuilds it from the current selection.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                // The selection is read when the menu is about to show, not when it is hooked. A
                // null action list adds no actions.
                List<? extends IAction> actions = provider.getActions(getSelection());
                if (actions != null) {
                    for (IAction action : actions) {
                        manager.add(action);
                    }
                }
                // This separator is added after the provider's actions, so workbench contributions
                // placed at MB_ADDITIONS come last.
                manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
            }
        });
        Control control = getControl();
        control.setMenu(menuManager.createContextMenu(control));
        // The manager lives as long as the control and is disposed together with it.
        control.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                menuManager.dispose();
            }
        });
        contextMenuManager = menuManager;
        return menuManager;
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> toList(ISelection selection) {
        // Only a structured selection carries elements. Any other selection, including null, gives
        // an empty list.
        if (selection instanceof IStructuredSelection) {
            return new ArrayList<E>(((IStructuredSelection) selection).toList());
        }
        return new ArrayList<E>();
    }

    static Object[] toArray(Collection<?> elements) {
        // A provider returning null gives the viewer an empty array rather than null.
        return elements == null ? new Object[0] : elements.toArray();
    }

    /**
     * Adapts a typed content provider to JFace.
     */
    private final class ContentAdapter implements IStructuredContentProvider {
        private final IStructuredContentProvider2<? super I, E> provider;

        ContentAdapter(IStructuredContentProvider2<? super I, E> provider) {
            this.provider = provider;
        }

        @SuppressWarnings("unchecked")
        public Object[] getElements(Object input) {
            return toArray(provider.getElements((I) input));
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Only StructuredContentProvider2 subclasses hear of input changes. Other
            // IStructuredContentProvider2 implementations are not told.
            if (provider instanceof StructuredContentProvider2) {
                ((StructuredContentProvider2<?, ?>) provider).inputChanged(StructuredViewer2.this, oldInput, newInput);
            }
        }

        /**
         * Empty, so the typed provider is not disposed through this adapter.
         */
        public void dispose() {
        }
    }

    /**
     * Adapts a typed label provider to JFace.
     */
    private static class LabelAdapter<E> extends LabelProvider implements BaseLabelProvider2.Listener {
        final LabelProvider2<? super E> provider;

        LabelAdapter(LabelProvider2<? super E> provider) {
            this.provider = provider;
            // Registering here lets label changes that the provider fires reach the viewer through
            // labelProviderChanged. dispose removes the registration.
            provider.addListener(this);
        }

        @Override
        @SuppressWarnings("unchecked")
        public String getText(Object element) {
            return provider.getText((E) element);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Image getImage(Object element) {
            return provider.getImage((E) element);
        }

        public void labelProviderChanged(LabelProviderChangedEvent2<?> event) {
            // The typed event is converted with this adapter as its JFace source, so the viewer
            // sees a change from the provider it holds.
            fireLabelProviderChanged(event.toJFace(this));
        }

        @Override
        public void dispose() {
            // The adapter stops listening before the provider is disposed, then LabelProvider
            // releases its own listeners.
            provider.removeListener(this);
            provider.dispose();
            super.dispose();
        }
    }

    /**
     * Adapts a typed label provider that also labels table columns to JFace.
     */
    private static class TableLabelAdapter<E> extends LabelAdapter<E> implements ITableLabelProvider {
        TableLabelAdapter(LabelProvider2<? super E> provider) {
            super(provider);
        }

        @SuppressWarnings("unchecked")
        public String getColumnText(Object element, int columnIndex) {
            // The cast holds because setLabelProvider chooses this adapter only for providers
            // implementing ITableLabelProvider2.
            return ((ITableLabelProvider2<E>) provider).getColumnText((E) element, columnIndex);
        }

        @SuppressWarnings("unchecked")
        public Image getColumnImage(Object element, int columnIndex) {
            // columnIndex is passed through unchanged. The image may be null, as with getImage.
            return ((ITableLabelProvider2<E>) provider).getColumnImage((E) element, columnIndex);
        }
    }
}
