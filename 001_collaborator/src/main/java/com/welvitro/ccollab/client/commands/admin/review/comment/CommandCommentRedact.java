/*
 * Redacts one comment of an existing review through the JSON commands API. A caller sets the
 * comment reference, then executeJson checks it and sends the review id with the comment id.
 */
package com.welvitro.ccollab.client.commands.admin.review.comment;

import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.CommentRefById;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Redacts a comment: its text is withdrawn from the review.
 */
public class CommandCommentRedact extends AbstractExistingReviewCommand {
    private CommentRefById comment;

    public void setComment(CommentRefById comment) {
        this.comment = comment;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // A missing reference and one built with a null id are both refused here, so no request
        // goes out without a comment id.
        if (comment == null || comment.getId() == null) {
            throw new CollabClientInvalidInputException("No comment given to redact");
        }
        createJsonApi().commandsApi().redactComment(getReviewId(), comment.getId());
    }
}
