/*
 * Supplies the client configuration for files under no version control, as one shared instance. It
 * reports nothing modified and no local changelists, wraps any requested file in an
 * UncontrolledCheckout, answers every server query with one fixed display name, and fails each
 * lookup of a changelist by id, id range or date range with a ScmCommunicationException.
 */
package com.welvitro.scm.impl.none;

import com.welvitro.beans.IAskUser;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Files without an SCM: none of them is modified, each is uploaded as it is, and there are no
 * changelists.
 */
public class NoneClientConfiguration implements IScmClientConfiguration {
    public static final NoneClientConfiguration INSTANCE = new NoneClientConfiguration();

    /**
     * One connection object serves every checkout; only its display name is defined.
     */
    private static final IScmConnectionParameters CONNECTION = new IScmConnectionParameters() {
        public String getDisplayName() {
            return "Uploaded files";
        }
    };

    private NoneClientConfiguration() {
    }

    public IScmSystem getScmSystem() {
        return NoneSystem.INSTANCE;
    }

    public List<IScmLocalCheckout> getModifiedCheckouts(File directory, IProgressMonitor monitor) {
        // Nothing counts as modified, as these files have no base to compare against; the list is
        // immutable, so adding to it throws.
        return Collections.emptyList();
    }

    public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) {
        // A new wrapper on each call; two wrappers for the same file still compare equal, since
        // UncontrolledCheckout compares absolute paths.
        return new UncontrolledCheckout(file);
    }

    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        // Every lookup ends in a thrown exception, the same for any id.
        throw noChangelists();
    }

    public IScmChangelist[] getChangelistByIdRange(String startId, String endId, IProgressMonitor monitor)
            throws ScmCommunicationException {
        throw noChangelists();
    }

    public IScmChangelist[] getChangelistByDateRange(Date from, Date to, IProgressMonitor monitor) throws ScmCommunicationException {
        throw noChangelists();
    }

    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) {
        // Unlike the lookups this does not throw; each call returns a new empty array.
        return new IScmChangelist[0];
    }

    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IAskUser askUser, IProgressMonitor monitor) {
        return CONNECTION;
    }

    /**
     * Built here with no cause and thrown by the caller, so the stack trace points at the lookup
     * that was asked for.
     */
    private static ScmCommunicationException noChangelists() {
        return new ScmCommunicationException("The files are not under an SCM: there are no changelists", null);
    }
}
