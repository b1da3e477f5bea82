package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One version of one file, as a changelist of the SCM made it.
 */
public interface IScmVersion {
    /**
     * @return the file's path as the SCM names it (for git, relative to the working copy's top)
     */
    String getDepotPath();

    /**
     * @return the commit that made this version
     */
    IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * @param depth how many versions at most
     * @param monitor may be null
     * @return this version and the file's earlier versions, newest first
     */
    List<IScmVersion> getHistory(int depth, IProgressMonitor monitor) throws ScmCommunicationException;
}
