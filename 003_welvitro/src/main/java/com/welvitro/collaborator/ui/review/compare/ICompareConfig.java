package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchPart;

/**
 * What a compare editor shows: which review file, and which of its versions. It loads the data
 * behind the editor from the server.
 */
public interface ICompareConfig {
    /**
     * The review whose file is compared. The editor input uses it in its title and error messages.
     */
    int getReviewId();

    /**
     * Loads the file from the server, outside the UI thread, and builds the model the editor
     * shows; its refresh job runs until the part closes or the model is disposed.
     */
    ICompareModel createModel(IWorkbenchPart part, IProgressMonitor monitor) throws CollabClientServerConnectivityException,
            NoLicenseAvailableException;
}
