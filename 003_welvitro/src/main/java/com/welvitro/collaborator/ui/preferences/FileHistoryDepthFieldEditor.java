/*
 * Integer preference editor for the file history depth, bound to its preference key and accepting
 * whole numbers from 1 to 1000 inclusive.
 */
package com.welvitro.collaborator.ui.preferences;

import com.welvitro.collaborator.preferences.PreferenceConstants;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class FileHistoryDepthFieldEditor extends IntegerFieldEditor {

	public FileHistoryDepthFieldEditor(Composite parent) {
		super(PreferenceConstants.P_ACTION_FILE_HISTORY, "File History Depth (number of history items)", parent);
		setValidRange(1, 1000);
	}
}
