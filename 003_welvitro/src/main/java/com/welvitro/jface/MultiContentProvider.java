package com.welvitro.jface;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content of a tree viewer whose input is of type I and whose nodes are of several types: a
 * root provider gives the top-level nodes of the input, and the children of a node come from the
 * provider registered for its type. Nodes of unregistered types are leaves.
 */
public class MultiContentProvider<I> {
    private IStructuredContentProvider2<I, ?> root;
    /**
     * Holds both kinds of child provider. They are told apart by instanceof when used.
     */
    private final TypeMap<Object> providers = new TypeMap<Object>();

    public MultiContentProvider() {
    }

    /**
     * Gives the top-level nodes of the input.
     */
    public void setRoot(IStructuredContentProvider2<I, ?> root) {
        this.root = root;
    }

    /**
     * Gives the children of the nodes of type P; it is told the tree's input changes.
     */
    public <P> void add(Class<P> type, InteriorTreeContentProvider2<I, P, ?> provider) {
        providers.put(type, provider);
    }

    /**
     * Gives the children of the nodes of type P, the node being the provider's input.
     */
    public <P> void add(Class<P> type, IStructuredContentProvider2<P, ?> provider) {
        providers.put(type, provider);
    }

    /**
     * The JFace content provider given to the viewer.
     */
    ITreeContentProvider getAdapter(StructuredViewer2<I, ?> viewer) {
        // Each call makes a new adapter bound to the viewer.
        return new Adapter(viewer);
    }

    /**
     * Adapts the registered providers to JFace.
     */
    private final class Adapter implements ITreeContentProvider {
        private final StructuredViewer2<I, ?> viewer;

        Adapter(StructuredViewer2<I, ?> viewer) {
            // The typed viewer, handed to the providers instead of the JFace viewer that
            // inputChanged receives.
            this.viewer = viewer;
        }

        @SuppressWarnings("unchecked")
        public Object[] getElements(Object input) {
            // No root provider or no input gives an empty tree.
            if (root == null || input == null) {
                return new Object[0];
            }
            return StructuredViewer2.toArray(root.getElements((I) input));
        }

        @SuppressWarnings("unchecked")
        public Object[] getChildren(Object parent) {
            // Nothing registered for the node's type makes it a leaf.
            Object provider = providers.get(parent);
            // The interior kind is checked first, so an object of both kinds is used as an
            // interior provider.
            if (provider instanceof InteriorTreeContentProvider2) {
                return StructuredViewer2.toArray(((InteriorTreeContentProvider2<I, Object, ?>) provider).getChildren(parent));
            }
            if (provider instanceof IStructuredContentProvider2) {
                return StructuredViewer2.toArray(((IStructuredContentProvider2<Object, ?>) provider).getElements(parent));
            }
            return new Object[0];
        }

        public Object getParent(Object element) {
            // Nodes keep no link to their parent, so none is given.
            return null;
        }

        @SuppressWarnings("unchecked")
        public boolean hasChildren(Object element) {
            Object provider = providers.get(element);
            if (provider instanceof InteriorTreeContentProvider2) {
                // Lets the provider answer without building the children, if it overrides
                // hasChildren.
                return ((InteriorTreeContentProvider2<I, Object, ?>) provider).hasChildren(element);
            }
            if (provider instanceof IStructuredContentProvider2) {
                // A structured provider has no hasChildren, so its elements are built just to test
                // for emptiness.
                Collection<?> children = ((IStructuredContentProvider2<Object, ?>) provider).getElements(element);
                return children != null && !children.isEmpty();
            }
            return false;
        }

        /**
         * The root and the interior providers are told the input change. The providers of
         * registered structured content are only told the viewer, as their input is a node.
         */
        public void inputChanged(Viewer jfaceViewer, Object oldInput, Object newInput) {
            if (root instanceof StructuredContentProvider2) {
                ((StructuredContentProvider2<?, ?>) root).inputChanged(viewer, oldInput, newInput);
            }
            for (Object provider : providers.distinctValues()) {
                if (provider instanceof InteriorTreeContentProvider2) {
                    ((InteriorTreeContentProvider2<?, ?, ?>) provider).inputChanged(viewer, oldInput, newInput);
                } else if (provider instanceof StructuredContentProvider2) {
                    ((StructuredContentProvider2<?, ?>) provider).setViewer(viewer);
                }
            }
        }

        /**
         * Does nothing: the registered providers are not disposed here.
         */
        public void dispose() {
        }
    }
}
