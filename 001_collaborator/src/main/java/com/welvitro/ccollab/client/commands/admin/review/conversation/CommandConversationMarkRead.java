/*
 * Marks a conversation read by passing the review id and the conversation, both taken from the
 * inherited getters, to the JSON commands API in one call.
 */
package com.welvitro.ccollab.client.commands.admin.review.conversation;

import com.welvitro.ccollab.client.commands.admin.review.AbstractVersionLocatableCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Marks every comment of a conversation read for the requesting user.
 */
public class CommandConversationMarkRead extends AbstractVersionLocatableCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        createJsonApi().commandsApi().markConversationRead(getReviewId(), getConversation());
    }
}
