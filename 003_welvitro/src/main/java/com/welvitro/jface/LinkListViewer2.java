package com.welvitro.jface;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Widget;

/**
 * A typed viewer showing its elements as a column of hyperlinks, one per element, labelled by the
 * label provider. Following a link tells the link selection listeners (and the open listeners)
 * about that element; the viewer has no selection.
 */
public class LinkListViewer2<I, E> extends StructuredViewer2<I, E> {
    private LinkListViewer2(LinkListViewer inner) {
        super(inner);
    }

    /**
     * Creates the viewer on a new composite in the parent.
     */
    public static <I, E> LinkListViewer2<I, E> create(Composite parent) {
        return new LinkListViewer2<I, E>(new LinkListViewer(parent));
    }

    /**
     * The composite holding the links.
     */
    @Override
    public Composite getControl() {
        return (Composite) super.getControl();
    }

    public void addLinkSelectionListener(final LinkSelectionListener<E> listener) {
        // Following a link fires an open event, so this rides on the inner viewer's open
        // listeners. Each call adds one more listener.
        getInner().addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                List<E> elements = StructuredViewer2.toList(event.getSelection());
                // A link's event always carries its one element. Only the first element is passed
                // on.
                if (!elements.isEmpty()) {
                    listener.selected(elements.get(0));
                }
            }
        });
    }

    /**
     * Told when the user follows the link of an element.
     */
    public interface LinkSelectionListener<E> {
        void selected(E element);
    }

    /**
     * The JFace viewer behind a LinkListViewer2: one Link per element, in a one-column grid.
     */
    private static final class LinkListViewer extends StructuredViewer {
        private final Composite composite;

        LinkListViewer(Composite parent) {
            // The links get their own composite, so rebuilding them never touches the parent's
            // other children.
            composite = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(1, false);
            // Zero margins line the links up with the controls around the viewer.
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            composite.setLayout(layout);
            // Attaches the viewer's listeners to the composite, such as its dispose handling.
            hookControl(composite);
        }

        @Override
        public Control getControl() {
            return composite;
        }

        @Override
        protected void inputChanged(Object input, Object oldInput) {
            // Any change of input rebuilds all links.
            internalRefresh(getRoot());
        }

        @Override
        protected Widget doFindInputItem(Object element) {
            // The input stands for the composite itself.
            return equals(element, getRoot()) ? composite : null;
        }

        @Override
        protected Widget doFindItem(Object element) {
            // Linear scan over the links, comparing the element with the viewer's equality, which
            // takes its comparer into account.
            for (Control child : composite.getChildren()) {
                if (child instanceof Link && equals(child.getData(), element)) {
                    return child;
                }
            }
            return null;
        }

        @Override
        protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
            // An update may reach a link that a rebuild has disposed.
            if (item instanceof Link && !item.isDisposed()) {
                Link link = (Link) item;
                // The whole label is one hyperlink. '&' is doubled so it is not read as a
                // mnemonic.
                link.setText("<a>" + escape(getLabel(element)) + "</a>");
            }
        }

        @Override
        protected List<Object> getSelectionFromWidget() {
            // Always empty: this viewer keeps no selection.
            return new ArrayList<Object>();
        }

        @Override
        @SuppressWarnings("rawtypes")
        protected void setSelectionToWidget(List elements, boolean reveal) {
        }

        @Override
        public void reveal(Object element) {
        }

        /**
         * The root (or null) rebuilds all links from the sorted and filtered elements; another
         * element only relabels its link.
         */
        @Override
        protected void internalRefresh(Object element) {
            // A refresh after disposal does nothing.
            if (composite.isDisposed()) {
                return;
            }
            // Null counts as the root, so refresh() rebuilds.
            if (element == null || equals(element, getRoot())) {
                rebuild();
            } else {
                Widget item = findItem(element);
                if (item != null) {
                    updateItem(item, element);
                }
            }
        }

        private void rebuild() {
            // Unmapped before disposal, so the element map never points at disposed links.
            unmapAllElements();
            for (Control child : composite.getChildren()) {
                child.dispose();
            }
            Object root = getRoot();
            if (root != null) {
                // getSortedChildren applies the viewer's filters and sorter.
                for (Object element : getSortedChildren(root)) {
                    final Link link = new Link(composite, SWT.NONE);
                    // The element is kept on the link, so doFindItem and the open event can find
                    // it.
                    link.setData(element);
                    link.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Fires open with the link's element as the only selection.
                            // addLinkSelectionListener turns that into selected.
                            fireOpen(new OpenEvent(LinkListViewer.this, new StructuredSelection(link.getData())));
                        }
                    });
                    // Mapped before updateItem, so updateItem finds the link already mapped to its
                    // element.
                    mapElement(element, link);
                    updateItem(link, element);
                }
            }
            // New links get no size or position until the composite is laid out again.
            composite.layout(true);
        }

        private String getLabel(Object element) {
            IBaseLabelProvider labelProvider = getLabelProvider();
            // Other label providers fall back to String.valueOf, which shows a null element as
            // "null".
            String text = labelProvider instanceof ILabelProvider ? ((ILabelProvider) labelProvider).getText(element)
                    : String.valueOf(element);
            // A null text shows as empty.
            return text == null ? "" : text;
        }

        /**
         * A Link takes '&' as a mnemonic marker, so it is doubled to show as itself.
         */
        private static String escape(String text) {
            return text.replace("&", "&&");
        }
    }
}
