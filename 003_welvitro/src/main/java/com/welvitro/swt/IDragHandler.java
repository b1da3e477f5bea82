package com.welvitro.swt;

import java.util.List;

/**
 * An interface for responding to a drag event.
 */
public interface IDragHandler<T> {
	/**
	 * Receives the elements dragged out of the viewer after the drag succeeded.
	 */
	void dragFinished(List<T> elements);
}
