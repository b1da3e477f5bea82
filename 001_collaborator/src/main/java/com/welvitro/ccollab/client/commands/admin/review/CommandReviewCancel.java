/*
 * Asks the server to cancel the given review. getReviewId throws before any call when no review or
 * a non-numeric id was given.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Cancels a review: it ends without being completed.
 */
public class CommandReviewCancel extends AbstractExistingReviewCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        createJsonApi().commandsApi().cancelReview(getReviewId());
    }
}
