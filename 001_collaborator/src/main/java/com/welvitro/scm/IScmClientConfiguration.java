package com.welvitro.scm;

import com.welvitro.beans.IAskUser;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A working copy of an SCM: where it is and how to reach its SCM. The monitors may be null.
 */
public interface IScmClientConfiguration {
    IScmSystem getScmSystem();

    /**
     * @return the files under the folder that differ from the versions they are based on: changed,
     *         being added or being deleted
     */
    List<IScmLocalCheckout> getModifiedCheckouts(File directory, IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * @return the checkout of one file, changed or not
     */
    IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * @param id the change's id, or any name the SCM takes for one
     */
    IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * @param endId null or empty for up to the latest change
     * @return the changes from the one with the first id to the one with the second, newest first
     */
    IScmChangelist[] getChangelistByIdRange(String startId, String endId, IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * @return the changes made between the two times, newest first
     */
    IScmChangelist[] getChangelistByDateRange(Date from, Date to, IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * @return the changes that are made but not yet submitted (for git, the commits of the current
     *         branch that no remote branch has), newest first
     */
    IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * @param askUser may be null
     * @return where the SCM that holds the checkout is
     */
    IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IAskUser askUser, IProgressMonitor monitor)
            throws ScmCommunicationException;
}
