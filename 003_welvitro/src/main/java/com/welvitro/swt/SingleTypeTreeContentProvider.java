package com.welvitro.swt;

import com.welvitro.collaborator.PlatformUtils;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * A tree-viewer content provider that only handles elements with a single type.
 * Inputs or parent nodes that do not match this type are treated as having no
 * elements or children.
 * 
 * 
 */
public abstract class SingleTypeTreeContentProvider<T> implements
		ITreeContentProvider {
	/**
	 * Inputs and nodes that cannot be cast or adapted to this type show no content.
	 */
	private final Class<T> type;
	private boolean disposed = false;
	private AbstractTreeViewer viewer;

	@Override
	public void dispose() {
		// Only marks the flag; subclasses check isDisposed to skip late updates.
		disposed = true;
	}

	protected boolean isDisposed() {
		return disposed;
	}

	protected AbstractTreeViewer getViewer() {
		return viewer;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Fails with ClassCastException unless the viewer is a tree viewer.
		this.viewer = (AbstractTreeViewer) viewer;
	}

	public SingleTypeTreeContentProvider(Class<T> type) {
		this.type = type;
	}

	@Override
	public final Object[] getElements(Object rawInputElement) {
		// Input of another type gives an empty array rather than null.
		T inputElement = PlatformUtils.CastStrategy.ADAPT.cast(rawInputElement, type);
		if (inputElement != null) {
			return doGetElements(inputElement).toArray();
		}
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}

	/**
	 * Override this
	 * 
	 * @param inputElement
	 * @return elements found for the input assuming it's of the right type
	 */
	public List<?> doGetElements(T inputElement) {
		return doGetChildren(inputElement);
	}

	@Override
	public final Object[] getChildren(Object rawParentElement) {
		T parentElement = PlatformUtils.CastStrategy.ADAPT.cast(rawParentElement, type);
		if (parentElement != null) {
			return doGetChildren(parentElement).toArray();
		}
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}

	/**
	 * Implement this
	 * 
	 * @param parentElement
	 * @return children found for the parent assuming it's of the right type
	 */
	public abstract List<?> doGetChildren(T parentElement);

	@Override
	public Object getParent(Object element) {
		// Parents are never reported, so lookups that need them cannot walk up the tree.
		return null;
	}

	@Override
	public final boolean hasChildren(Object rawElement) {
		T element = PlatformUtils.CastStrategy.ADAPT.cast(rawElement, type);
		if (element != null) {
			return doHasChildren(element);
		}
		return false;
	}

	/**
	 * Override this
	 * 
	 * @param element
	 * @return whether the parent element has any children (assuming it's of the
	 *         right type)
	 */
	public boolean doHasChildren(T element) {
		// Default builds the full child list just to test emptiness; override when that is costly.
		return !doGetChildren(element).isEmpty();
	}
}
