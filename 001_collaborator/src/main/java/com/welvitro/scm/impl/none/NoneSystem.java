package com.welvitro.scm.impl.none;

import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * No SCM: files are taken as they are on disk. It controls every folder, so detection that tries
 * it last always finds a configuration.
 */
public class NoneSystem implements IScmSystem {
    public static final NoneSystem INSTANCE = new NoneSystem();

    private NoneSystem() {
    }

    public String getName() {
        return "none";
    }

    public IScmClientConfiguration detect(File directory, IProgressMonitor monitor) {
        // Always a configuration, so any folder, even one that does not exist, is taken.
        return NoneClientConfiguration.INSTANCE;
    }

    public String formatChangelist(String id) {
        // No prefix is added: the id is shown as given.
        return id;
    }

    public String getLocalAtomicChangelistsText() {
        return "Local Changelists";
    }

    public String getSubmittedAtomicChangelistsText() {
        return "Changelists";
    }
}
