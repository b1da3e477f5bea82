package com.welvitro.collaborator.ui.preferences;

import org.eclipse.jface.preference.PreferenceManager;

/**
 * Gives access to the preference manager that holds the Collaborator preference pages.
 */
public interface ICollaboratorPreferencesHelper {

	/**
	 * Returns the current PreferenceManager handling the Collaborator preferences.
	 *
	 * @return the current preference manager handling the Collaborator preferences
	 */
	public PreferenceManager getPreferenceManager();

}
