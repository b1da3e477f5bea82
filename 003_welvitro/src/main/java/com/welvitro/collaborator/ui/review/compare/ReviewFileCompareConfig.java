package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException.ConnectionErrorType;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMVersion;
import com.welvitro.collaborator.jobs.FileRefreshJob;
import com.welvitro.collections.Pair;
import com.welvitro.swt.SwtUtils;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Compares one version of a review file, on the left where new conversations go, with another
 * version of it on the right: by default the version before it, or none for its first version.
 * Two configs are equal when they show the same versions.
 */
public class ReviewFileCompareConfig extends AbstractCompareConfig {
    /** As the right version: the version before the left one. */
    public static final int PREVIOUS_VERSION = -1;
    /** As the right version: none, the left version is compared with empty content. */
    public static final int NO_VERSION = 0;

    private final int versionId;
    private final int rightVersionId;

    /**
     * Compares the version with the one before it.
     */
    public ReviewFileCompareConfig(int reviewId, int versionId) {
        // The choice of right version is made only when the model is created, from the versions
        // the server sends then.
        this(reviewId, versionId, PREVIOUS_VERSION);
    }

    /**
     * @param rightVersionId the version on the right, {@link #PREVIOUS_VERSION} or
     *            {@link #NO_VERSION}
     */
    public ReviewFileCompareConfig(int reviewId, int versionId, int rightVersionId) {
        super(reviewId, versionId);
        this.versionId = versionId;
        this.rightVersionId = rightVersionId;
    }

    @Override
    public ICompareModel createModel(final IWorkbenchPart part, IProgressMonitor monitor) throws CollabClientServerConnectivityException,
            NoLicenseAvailableException {
        Pair<IClientSystemGlobals, IReviewFile> serverModel = loadServerModel(monitor);
        final DMReviewFile reviewFile = (DMReviewFile) serverModel.getB();
        DMVersion left = reviewFile.getVersion(versionId);
        // A version the server did not send is reported as a client/server error, so callers
        // handle it like any other failed load.
        if (left == null) {
            throw new CollabClientServerConnectivityException(ConnectionErrorType.JSON_CLIENT_SERVER, "The server sent file "
                    + reviewFile.getName() + " of Review #" + getReviewId() + " without its version " + versionId);
        }
        DMVersion right;
        if (rightVersionId == PREVIOUS_VERSION) {
            List<DMVersion> versions = reviewFile.getVersions();
            int index = versions.indexOf(left);
            // Index 0 is the first version, which has nothing before it. -1 means left is not in
            // the list. Both cases compare with empty content.
            right = index > 0 ? versions.get(index - 1) : null;
        } else {
            right = reviewFile.getVersion(rightVersionId);
        }

        // The refresh job stops with the part, which it listens to from the UI thread.
        final FileRefreshJob[] refreshJob = new FileRefreshJob[1];
        // The one-element array lets the anonymous Runnable hand back the job. The job is read
        // below, so this relies on the executor having run the Runnable before execute returns.
        SwtUtils.DISPLAY_SYNC_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                refreshJob[0] = createRefreshJob(reviewFile, part);
            }
        });
        return new ReviewFileCompareModel(this, refreshJob[0], serverModel.getA(), reviewFile, left, right);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReviewFileCompareConfig)) {
            return false;
        }
        ReviewFileCompareConfig other = (ReviewFileCompareConfig) obj;
        // The review, the left version and the right setting all take part, so PREVIOUS_VERSION
        // and an explicit id for the same version are not equal.
        return other.getReviewId() == getReviewId() && other.versionId == versionId && other.rightVersionId == rightVersionId;
    }

    @Override
    public int hashCode() {
        // Example: review 5, version 12, previous version gives (31 * 5 + 12) * 31 - 1 = 5176.
        return (31 * getReviewId() + versionId) * 31 + rightVersionId;
    }

    @Override
    public String toString() {
        return "Review #" + getReviewId() + " version " + versionId + " with " + rightVersionId;
    }
}
