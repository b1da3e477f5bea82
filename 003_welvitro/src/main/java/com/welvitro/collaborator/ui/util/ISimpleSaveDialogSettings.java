package com.welvitro.collaborator.ui.util;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * A simplified version of {@link IDialogSettings} that assumes all settings are
 * persisted by a single method call.
 */
public interface ISimpleSaveDialogSettings extends IDialogSettings {
	/**
	 * Persists all settings in this collection. Usually this is done by calling
	 * {@link #save(java.io.Writer)}.
	 */
	void save();
}
