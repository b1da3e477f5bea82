package com.welvitro.collaborator.ui.diffs;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;

/**
 * Listener of the diff builder
 * that fires action in case
 * of state of the builder
 * is modifed.
 *
 */
public interface IDiffBuilderListener extends ModifyListener, SelectionListener
{
	/**
	 * Called when the builder's state changes; implementations also receive the raw SWT modify and
	 * selection events.
	 */
	public void modified();
}
