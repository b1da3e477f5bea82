package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reopens a review that has ended, so that its participants can work on it again.
 */
public class CommandReviewReopen extends AbstractExistingReviewCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // A missing or non-numeric review id throws invalid input.
        createJsonApi().commandsApi().reopenReview(getReviewId());
    }
}
