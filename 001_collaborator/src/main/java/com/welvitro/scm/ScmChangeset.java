package com.welvitro.scm;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A set of local changes to upload as one changelist: each file is read from disk, with the
 * version it is based on read from its SCM.
 */
public class ScmChangeset extends ScmMultiVersionChange {
    /**
     * Adds the file as it is now. A file the SCM controls whose content equals its base version is
     * added as REVERTED when it was modified before (it is in the review already), else as
     * REVIEWED (unchanged, given for review as it is).
     *
     * @param previouslyModified whether this host already gave the review a change of the file
     */
    public void addLocalCheckout(IScmLocalCheckout checkout, boolean previouslyModified, IProgressMonitor monitor)
            throws ScmCommunicationException {
        // A null monitor becomes a no-op one, so the steps below need no checks.
        IProgressMonitor progress = monitor != null ? monitor : new NullProgressMonitor();
        progress.beginTask("Reading " + checkout.getLocalPath().getName(), 3);
        try {
            IScmCommitInfo.State state = checkout.getState(progress);
            progress.worked(1);
            File localPath = checkout.getLocalPath();
            // Null when no regular file is on disk, as for a deleted file or a folder.
            byte[] content = localPath.isFile() ? FileUtils.readFileToByteArray(localPath) : null;
            byte[] baseContent = null;
            String baseRevision = null;
            // Files with no base version skip the SCM lookup; baseContent and baseRevision stay
            // null.
            if (state != IScmCommitInfo.State.UNCONTROLLED && state != IScmCommitInfo.State.ADDING) {
                baseContent = checkout.getBaseContent(progress);
                baseRevision = checkout.getBaseRevision(progress);
            }
            progress.worked(1);

            // Order matters: UNCONTROLLED goes first since its base is null too, and a missing
            // base wins over a missing file, so an added file already gone from disk is ADDED with
            // null content.
            ChangeType changeType;
            if (state == IScmCommitInfo.State.UNCONTROLLED) {
                changeType = ChangeType.UPLOADED;
            } else if (state == IScmCommitInfo.State.ADDING || baseContent == null) {
                changeType = ChangeType.ADDED;
            } else if (state == IScmCommitInfo.State.DELETING || content == null) {
                changeType = ChangeType.DELETED;
            } else if (Arrays.equals(content, baseContent)) {
                changeType = previouslyModified ? ChangeType.REVERTED : ChangeType.REVIEWED;
            } else {
                changeType = ChangeType.MODIFIED;
            }
            addFile(new FileChange(checkout.getScmPath(), localPath, changeType, baseRevision, baseContent, null,
                    changeType == ChangeType.DELETED ? null : content));
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not read " + checkout.getLocalPath() + ": " + e.getMessage(), e);
        } finally {
            // Ends the task even when reading fails.
            progress.done();
        }
    }
}
