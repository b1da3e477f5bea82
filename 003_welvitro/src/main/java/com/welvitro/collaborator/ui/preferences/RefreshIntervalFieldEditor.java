/*
 * Integer preference editor for the refresh interval in minutes, accepting 1 to 1440, so the
 * longest interval allowed is one day.
 */
package com.welvitro.collaborator.ui.preferences;

import com.welvitro.collaborator.preferences.PreferenceConstants;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class RefreshIntervalFieldEditor extends IntegerFieldEditor {

	public RefreshIntervalFieldEditor(Composite parent) {
		super(PreferenceConstants.P_ACTION_REFRESH, "Refresh interval (minutes)", parent);
		setValidRange(1, 1440);
	}
}
