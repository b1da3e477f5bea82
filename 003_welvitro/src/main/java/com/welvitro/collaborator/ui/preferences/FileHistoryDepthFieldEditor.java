package com.welvitro.collaborator.ui.preferences;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor for the "fileHistory" preference; accepts whole numbers from 1 to 1000.
 */
public class FileHistoryDepthFieldEditor extends IntegerFieldEditor {

	public FileHistoryDepthFieldEditor(Composite parent) {
		super("fileHistory", "File History Depth (number of history items)", parent);
		setValidRange(1, 1000);
	}
}
