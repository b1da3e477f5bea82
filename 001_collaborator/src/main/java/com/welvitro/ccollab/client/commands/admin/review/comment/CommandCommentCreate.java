/*
 * Checks that the comment text is not blank, then sends it to the server's create-comment call
 * with the review id and the conversation, named by id or by place.
 */
package com.welvitro.ccollab.client.commands.admin.review.comment;

import com.welvitro.ccollab.client.commands.admin.review.AbstractVersionLocatableCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adds a comment to a conversation, starting the conversation if it has none yet.
 */
public class CommandCommentCreate extends AbstractVersionLocatableCommand {
    private String comment;

    /**
     * @param comment the comment's text
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // isBlank also rejects null and whitespace-only text such as "  ". The check comes first,
        // so a blank comment fails before the review id or conversation is read.
        if (StringUtils.isBlank(comment)) {
            throw new CollabClientInvalidInputException("Comment text must not be blank");
        }
        createJsonApi().commandsApi().createComment(getReviewId(), getConversation(), comment);
    }
}
