/*
 * Drag source listener for a StructuredViewer. It publishes the viewer's current selection through
 * the shared LocalSelectionTransfer when data is requested. When the drag ends with an allowed
 * operation, it converts the selection to a typed list and hands it to the abstract
 * dragFinished(List). addDragHandler registers such an adapter and forwards that list to an
 * IDragHandler.
 */
package com.welvitro.swt;

import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * Helper class for handling drag operations on a local tree or table.
 * 
 *
 * @param <T> the type of elements in the viewer
 */
public abstract class LocalDragAdapter<T> extends DragSourceAdapter {
	public static final Transfer[] TRANFER_TYPES = new Transfer[] {
			LocalSelectionTransfer.getTransfer()
	};
	private final StructuredViewer viewer;
	private final Class<T> type;
	private final int operations;
	
	public LocalDragAdapter(StructuredViewer viewer, Class<T> type, int operations) {
		this.viewer = viewer;
		this.type = type;
		this.operations = operations;
	}

	
	@Override
	public void dragSetData(DragSourceEvent event) {
		if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
			// The drop side reads this same transfer instance, so a drop only sees elements stored
			// here.
			LocalSelectionTransfer.getTransfer().setSelection(viewer.getSelection());
		}
	}
	
	@Override
	public void dragFinished(DragSourceEvent event) {
		// detail is the operation actually performed. A cancelled drag gives 0 and is skipped.
		// Likewise, with operations set to DROP_MOVE, a finished DROP_COPY is skipped.
		if ((event.detail & operations) != 0) {
			// The selection is read again at the end of the drag, not taken from the transfer.
			dragFinished(SwtUtils.getMultiSelection(viewer.getSelection(), type));
		}
	}

	/**
	 * Called only after the operation check above passes.
	 */
	protected abstract void dragFinished(List<T> elements);

	public static <T> void addDragHandler(StructuredViewer viewer, Class<T> type, int operations, final IDragHandler<T> dragHandler) {
		viewer.addDragSupport(operations, TRANFER_TYPES,
				new LocalDragAdapter<T>(viewer, type, operations) {
					@Override
					protected void dragFinished(List<T> elements) {
						dragHandler.dragFinished(elements);
					}
				});
	}
}
