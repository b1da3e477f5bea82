package com.welvitro.swt;

import java.util.List;

/**
 * An interface for responding to a drop event.
 */
public interface IDropHandler<T> {
	/**
	 * Returns whether the drop of these elements was accepted.
	 */
	boolean performDrop(List<T> elements);
}
