package com.welvitro.collaborator.ui.preferences;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor for the "actionRefresh" preference, in minutes from 1 to 1440.
 */
public class RefreshIntervalFieldEditor extends IntegerFieldEditor {

	public RefreshIntervalFieldEditor(Composite parent) {
		super("actionRefresh", "Refresh interval (minutes)", parent);
		setValidRange(1, 1440);
	}
}
