package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One atomic change of an SCM: a commit, a changelist, a shelveset.
 */
public interface IScmChangelist {
    IScmClientConfiguration getClientConfiguration();

    /**
     * @return the SCM's id of the change (for git, the full commit hash)
     */
    String getId();

    IScmCommitInfo getCommitInfo();

    /**
     * @param monitor may be null
     * @return the versions of the files the change made
     */
    Collection<? extends IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * @param monitor may be null
     * @return every file the change made, with its content before and after
     */
    ScmMultiVersionChange getChange(IProgressMonitor monitor) throws ScmCommunicationException;
}
