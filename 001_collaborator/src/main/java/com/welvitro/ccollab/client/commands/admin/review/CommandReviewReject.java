package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Rejects a review: it ends, its materials turned down as a whole.
 */
public class CommandReviewReject extends AbstractExistingReviewCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // A missing or non-numeric review id throws invalid input.
        createJsonApi().commandsApi().rejectReview(getReviewId());
    }
}
