package com.welvitro.collaborator.ui.preferences;

import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;

/**
 * In the IDE, the client's preference pages are among the workbench's.
 */
public class WorkbenchPreferencesHelper implements ICollaboratorPreferencesHelper {
    public PreferenceManager getPreferenceManager() {
        // This is the workbench's shared manager, not a separate one. It needs a running
        // workbench, since getWorkbench throws otherwise.
        return PlatformUI.getWorkbench().getPreferenceManager();
    }
}
