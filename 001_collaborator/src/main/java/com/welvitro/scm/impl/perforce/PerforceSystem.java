package com.welvitro.scm.impl.perforce;

import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Perforce, as far as the client names it. This client does not run the p4 program, so it
 * detects no Perforce workspace.
 */
public class PerforceSystem implements IScmSystem {
    public static final PerforceSystem INSTANCE = new PerforceSystem();

    private PerforceSystem() {
    }

    public String getName() {
        return "perforce";
    }

    public IScmClientConfiguration detect(File directory, IProgressMonitor monitor) {
        // Always null, so detection goes on to the next system.
        return null;
    }

    public String formatChangelist(String id) {
        // The id is shown in full, after "Changelist ".
        return "Changelist " + id;
    }

    public String getLocalAtomicChangelistsText() {
        return "Pending Changelists";
    }

    public String getSubmittedAtomicChangelistsText() {
        return "Submitted Changelists";
    }
}
