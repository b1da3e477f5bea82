package com.welvitro.swt;

import com.welvitro.collaborator.PlatformUtils;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * A label provider that only handles a single type.
 * 
 *
 * @param <T>
 */
public abstract class SingleTypeLabelProvider<T> extends LabelProvider implements
		ITableLabelProvider {
	/**
	 * Elements that cannot be cast or adapted to this type get null labels.
	 */
	private final Class<T> type;

	public SingleTypeLabelProvider(Class<T> type) {
		this.type = type;
	}

	public final Image getImage(Object rawElement) {
		// Elements that cannot be cast or adapted to the type give null.
		T element = PlatformUtils.CastStrategy.ADAPT.cast(rawElement, type);
		if (element != null) {
			return doGetImage(element);
		}
		return null;
	}

	/**
	 * Override this
	 * @param element
	 * @return the image for the element
	 */
	public Image doGetImage(T element) {
		return null;
	}

	public final String getText(Object rawElement) {
		T element = PlatformUtils.CastStrategy.ADAPT.cast(rawElement, type);
		if (element != null) {
			return doGetText(element);
		}
		return null;
	}

	/**
	 * Override this
	 * @param element
	 * @return the text for the element
	 */
	public String doGetText(T element) {
		return null;
	}

	public final Image getColumnImage(Object rawElement, int columnIndex) {
		T element = PlatformUtils.CastStrategy.ADAPT.cast(rawElement, type);
		if (element != null) {
			return doGetColumnImage(element, columnIndex);
		}
		return null;
	}

	/**
	 * Override this
	 * @param element
	 * @param columnIndex
	 * @return the image for the element for the specified column
	 */
	public Image doGetColumnImage(T element, int columnIndex) {
		if (columnIndex == 0) {
			return doGetImage(element);
		} else {
			return null;
		}
	}

	public final String getColumnText(Object rawElement, int columnIndex) {
		T element = PlatformUtils.CastStrategy.ADAPT.cast(rawElement, type);
		if (element != null) {
			return doGetColumnText(element, columnIndex);
		}
		return null;
	}

	/**
	 * Override this
	 * @param element
	 * @param columnIndex
	 * @return the text for the element for the specified column
	 */
	public String doGetColumnText(T element, int columnIndex) {
		if (columnIndex == 0) {
			return doGetText(element);
		} else {
			return ""; //$NON-NLS-1$
		}
	}

}
