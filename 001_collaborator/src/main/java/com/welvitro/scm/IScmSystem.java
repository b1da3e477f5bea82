package com.welvitro.scm;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A kind of SCM (git, ...), as the client knows it.
 */
public interface IScmSystem {
    /**
     * @return the SCM's name, which is also its token in the SCM options
     */
    String getName();

    /**
     * @return the configuration of the working copy that holds the folder, or null when this SCM
     *         does not control it
     */
    IScmClientConfiguration detect(File directory, IProgressMonitor monitor);

    /**
     * @return how the user knows a change of this id, such as "Commit 1a2b3c4"
     */
    String formatChangelist(String id);

    /**
     * @return what this SCM calls changes not yet submitted, such as "Local Commits"
     */
    String getLocalAtomicChangelistsText();

    /**
     * @return what this SCM calls submitted changes, such as "Commits"
     */
    String getSubmittedAtomicChangelistsText();
}
