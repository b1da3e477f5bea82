/*
 * Keeps a review id and version id and gives subclasses two helpers: loading the system globals
 * and this file's review data from the server, and starting a file refresh job that lives as long
 * as a workbench part. loadServerModel reports progress in two equal halves and turns client and
 * parse failures into connectivity exceptions. createRefreshJob starts the job first, then
 * registers a listener on the part's page that stops the job when that part closes.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException.ConnectionErrorType;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.jobs.FileRefreshJob;
import com.welvitro.collaborator.ui.util.PartAdapter2;
import com.welvitro.collections.Pair;
import com.welvitro.swt.SwtUtils;

import java.text.ParseException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

public abstract class AbstractCompareConfig implements ICompareConfig {

    private final int reviewId;
    private final int versionId;

    protected AbstractCompareConfig(int reviewId, int versionId) {
        this.reviewId = reviewId;
        this.versionId = versionId;
    }

    public int getReviewId() {
        return reviewId;
    }

    /**
     * Load global settings and the client model for this file from the server.
     * 
     * @throws CollabClientServerConnectivityException
     * @throws NoLicenseAvailableException
     */
    protected Pair<IClientSystemGlobals, IReviewFile> loadServerModel(IProgressMonitor monitor) throws CollabClientServerConnectivityException,
            NoLicenseAvailableException {
        try {
            // The task total of 100 is split into 50 after the globals load and 50 after the
            // review file loads; if either call throws, done is not reached here.
            monitor.beginTask("Loading server model", 100);
            monitor.subTask("Loading system globals");
            IClientSystemGlobals clientSystemGlobals = JsonAPIHandler.getClientSystemGlobals();
            monitor.worked(50);
            monitor.subTask("Loading file Review information");
            DMReviewFile reviewFile = JsonAPIHandler.getReviewFile(reviewId, versionId);
            monitor.worked(50);
            monitor.done();

            // The cast widens DMReviewFile to IReviewFile so the pair matches the declared return
            // type.
            return Pair.of(clientSystemGlobals, (IReviewFile) reviewFile);

        } catch (CollabClientException e) {
            // The connection error type is worked out from the caught exception, with
            // JSON_CLIENT_SERVER passed alongside it, and the original exception is kept as the
            // cause.
            throw new CollabClientServerConnectivityException(ConnectionErrorType.getErrorTypeByException(e,
                    ConnectionErrorType.JSON_CLIENT_SERVER), e.getMessage(), e);
        } catch (ParseException e) {
            // A parse failure always maps to JSON_CLIENT_SERVER.
            throw new CollabClientServerConnectivityException(ConnectionErrorType.JSON_CLIENT_SERVER, e.getMessage(), e);
        }
    }

    /**
     * Create and start a job that refreshes the specified file.
     * <p/>
     * The job is stopped automatically when the workbench part is closed.
     */
    protected FileRefreshJob createRefreshJob(IReviewFile reviewFile, IWorkbenchPart part) {
        FileRefreshJob refreshJob = new FileRefreshJob(reviewFile, SwtUtils.DISPLAY_SYNC_EXECUTOR);
        // The job is already running before the listener exists, so the caller gets back a started
        // job.
        refreshJob.start();
        // Automatically stop the job when the workbench part closes
        part.getSite().getPage().addPartListener(new PartAdapter2() {
            @Override
            public void partClosed(IWorkbenchPartReference partRef) {
                // The listener is on the whole page and hears every part close, so this check
                // limits it to this part; getPart(false) does not restore a part that is not
                // loaded.
                if (part.equals(partRef.getPart(false))) {
                    refreshJob.stop();
                    // Removing the listener once the job is stopped keeps it from firing again or
                    // holding on to the job and part.
                    partRef.getPage().removePartListener(this);
                }
            }
        });
        return refreshJob;
    }

}
