package com.welvitro.ccollab.client.commands.admin.review.conversation;

import com.welvitro.ccollab.client.commands.admin.review.AbstractVersionLocatableCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Accepts a conversation for the requesting user: the user is done with it.
 */
public class CommandConversationAccept extends AbstractVersionLocatableCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // The review id is always sent here, unlike the defect commands, which may leave the
        // review out.
        createJsonApi().commandsApi().acceptConversation(getReviewId(), getConversation());
    }
}
