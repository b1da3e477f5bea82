/*
 * Drop adapter for a StructuredViewer that accepts only local selection transfers. The dropped
 * elements are taken from the LocalSelectionTransfer selection, not from the event data, and are
 * converted to the element type. Drops that yield no elements are rejected before subclasses see
 * them. addDropHandler registers such an adapter and forwards to an IDropHandler.
 */
package com.welvitro.swt;

import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Helper class for handling drop operations on a local viewer.
 * @param <T> the type of elements on the viewer
 * 
 *
 */
public abstract class LocalDropAdapter<T> extends ViewerDropAdapter {
	public static final Transfer[] TRANFER_TYPES = new Transfer[] {
			LocalSelectionTransfer.getTransfer()
	};
	private final Class<T> type;
	

	public LocalDropAdapter(StructuredViewer viewer, Class<T> type) {
		super(viewer);
		this.type = type;
	}

    /**
     * Target and operation are ignored; any local selection transfer is accepted anywhere on the
     * viewer.
     */
    public boolean validateDrop(Object target, int operation, TransferData transferType)
    {
    	return LocalSelectionTransfer.getTransfer().isSupportedType(transferType);
    }

    /**
     * Final, so subclasses always receive the converted list rather than the raw data.
     */
    public final boolean performDrop(Object data)
    {
    	List<T> elements = SwtUtils.getMultiSelection(LocalSelectionTransfer.getTransfer().getSelection(), type);
    	// An empty list reports the drop as not performed without calling the handler.
    	if(elements.isEmpty()) {
    		return false;
    	}
    	return performDrop(elements);
    }

	protected abstract boolean performDrop(List<T> elements);

	public static <T> void addDropHandler(StructuredViewer viewer, Class<T> type, int operations, final IDropHandler<T> dropHandler) {
		viewer.addDropSupport(operations, TRANFER_TYPES,
				new LocalDropAdapter<T>(viewer, type) {
					@Override
					protected boolean performDrop(List<T> elements) {
						return dropHandler.performDrop(elements);
					}
				});
	}
}
