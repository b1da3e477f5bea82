package com.welvitro.jface;

import java.util.List;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

/**
 * A typed face on a JFace structured viewer whose input is of type I and whose elements are of
 * type E.
 */
public abstract class StructuredViewer2<I, E> {
    private final StructuredViewer inner;
    private IStructuredContentProvider2<? super I, E> contentProvider;

    protected StructuredViewer2(StructuredViewer inner) {
        this.inner = inner;
    }

    public StructuredViewer getInner() {
        return inner;
    }

    public Control getControl() {
        return inner.getControl();
    }

    public void setContentProvider(final IStructuredContentProvider2<? super I, E> provider) {
        this.contentProvider = provider;
        inner.setContentProvider(new IStructuredContentProvider() {
            @SuppressWarnings("unchecked")
            public Object[] getElements(Object input) {
                return provider.getElements((I) input).toArray();
            }

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            public void dispose() {
            }
        });
    }

    public IStructuredContentProvider2<? super I, E> getContentProvider() {
        return contentProvider;
    }

    public void setLabelProvider(LabelProvider2<? super E> provider) {
        inner.setLabelProvider(provider instanceof ITableLabelProvider2 ? new TableLabelAdapter<E>(provider)
                : new LabelAdapter<E>(provider));
    }

    public void setInput(I input) {
        inner.setInput(input);
    }

    @SuppressWarnings("unchecked")
    public I getInput() {
        return (I) inner.getInput();
    }

    @SuppressWarnings("unchecked")
    public List<E> getSelection() {
        return ((IStructuredSelection) inner.getSelection()).toList();
    }

    public void addOpenListener(final IOpenListener2<E> listener) {
        inner.addOpenListener(new IOpenListener() {
            @SuppressWarnings("unchecked")
            public void open(OpenEvent event) {
                listener.open(((IStructuredSelection) event.getSelection()).toList());
            }
        });
    }

    public void refresh() {
        inner.refresh();
    }

    private static class LabelAdapter<E> extends LabelProvider {
        final LabelProvider2<? super E> provider;

        LabelAdapter(LabelProvider2<? super E> provider) {
            this.provider = provider;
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
    }

    private static class TableLabelAdapter<E> extends LabelAdapter<E> implements ITableLabelProvider {
        TableLabelAdapter(LabelProvider2<? super E> provider) {
            super(provider);
        }

        @SuppressWarnings("unchecked")
        public String getColumnText(Object element, int columnIndex) {
            return ((ITableLabelProvider2<E>) provider).getColumnText((E) element, columnIndex);
        }

        @SuppressWarnings("unchecked")
        public Image getColumnImage(Object element, int columnIndex) {
            return ((ITableLabelProvider2<E>) provider).getColumnImage((E) element, columnIndex);
        }
    }
}
