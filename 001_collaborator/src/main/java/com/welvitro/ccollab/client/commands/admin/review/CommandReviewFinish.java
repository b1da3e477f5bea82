package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The requesting participant finishes the review in inspection, or the author the rework; the
 * review moves on once the participants it waits for have finished.
 */
public class CommandReviewFinish extends AbstractExistingReviewCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // Finishes for whoever runs the command. The review moves on only when all it waits for
        // have finished.
        createJsonApi().commandsApi().finishReview(getReviewId());
    }
}
