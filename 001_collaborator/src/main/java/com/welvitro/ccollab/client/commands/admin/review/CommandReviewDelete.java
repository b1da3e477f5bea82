/*
 * Asks the server to delete the given review. getReviewId throws before any call when no review or
 * a non-numeric id was given.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Deletes a review from the server.
 */
public class CommandReviewDelete extends AbstractExistingReviewCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        createJsonApi().commandsApi().deleteReview(getReviewId());
    }
}
