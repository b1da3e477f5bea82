package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file of a working copy, with the version of the SCM it is based on. Two checkouts are equal
 * when they are of the same file in the same working copy.
 */
public interface IScmLocalCheckout {
    /**
     * The working copy the file is in; equality of checkouts depends on it and on the file.
     */
    IScmClientConfiguration getClientConfiguration();

    /**
     * @return the file on disk; it does not exist when the file is being deleted
     */
    File getLocalPath();

    /**
     * @return the file's path as the SCM names it (for git, relative to the working copy's top)
     */
    String getScmPath();

    /**
     * May run the SCM; ScmChangeset reads it before the contents and derives the change type from
     * it.
     */
    IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * @return the SCM's name for the version the local file is based on; null when there is none
     */
    String getBaseRevision(IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * @return the content of the version the local file is based on; null when there is none (the
     *         file is being added, or is not controlled)
     */
    byte[] getBaseContent(IProgressMonitor monitor) throws ScmCommunicationException;
}
