package com.welvitro.jface;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * A typed face on a JFace tree viewer whose nodes are of several types: its content, labels,
 * sorting, opening and context menu are given per node type by the Multi* providers.
 */
public class TreeViewer2<I, E> extends StructuredViewer2<I, E> {
    /**
     * Private, so the inner viewer is always a TreeViewer, which getInner's cast relies on.
     */
    private TreeViewer2(TreeViewer inner) {
        super(inner);
    }

    /**
     * Creates the viewer on a new tree with the given style in the parent.
     */
    public static <I, E> TreeViewer2<I, E> create(Composite parent, int style) {
        return new TreeViewer2<I, E>(new TreeViewer(parent, style));
    }

    @Override
    public TreeViewer getInner() {
        return (TreeViewer) super.getInner();
    }

    @Override
    public Tree getControl() {
        return getInner().getTree();
    }

    public void setContentProvider(MultiContentProvider<I> provider) {
        // Bypasses StructuredViewer2.setContentProvider, so getContentProvider does not report
        // this provider.
        getInner().setContentProvider(provider.getAdapter(this));
    }

    public void setLabelProvider(MultiLabelProvider provider) {
        getInner().setLabelProvider(provider.getAdapter());
    }

    public void setComparator(MultiViewerComparator comparator) {
        getInner().setComparator(comparator.getAdapter());
    }

    public void addOpenListener(final MultiOpenListener listener) {
        // The opened nodes go to the per-type listeners as an untyped list.
        getInner().addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                listener.open(StructuredViewer2.toList(event.getSelection()));
            }
        });
    }

    /**
     * Gives the tree a context menu with the provider's actions for the selected nodes and returns
     * its manager, e.g. to register it with the workbench site.
     */
    public MenuManager setContextMenuProvider(final MultiActionProvider provider) {
        // Bridges the untyped multi provider to the typed menu hook; the manager is returned so it
        // can be registered with a workbench site.
        return hookContextMenu(new IActionProvider<E>() {
            public List<? extends IAction> getActions(List<E> elements) {
                return provider.getActions(elements);
            }
        });
    }
}
