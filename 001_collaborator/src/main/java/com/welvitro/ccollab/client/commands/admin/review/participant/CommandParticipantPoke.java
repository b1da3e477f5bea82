/*
 * Pokes one participant of an existing review. The caller sets a user reference, and executeJson
 * sends the review id and that user's id to the JSON commands API.
 */
package com.welvitro.ccollab.client.commands.admin.review.participant;

import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.UserRefById;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Pokes a participant: reminds a participant who waits that the review needs them again.
 */
public class CommandParticipantPoke extends AbstractExistingReviewCommand {
    private UserRefById participant;

    /**
     * @param participant the participating user
     */
    public void setParticipant(UserRefById participant) {
        this.participant = participant;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // Only a missing reference is checked here, because UserRefById holds a primitive int id
        // and so a present reference always carries some id.
        if (participant == null) {
            throw new CollabClientInvalidInputException("No participant given to poke");
        }
        createJsonApi().commandsApi().pokeParticipant(getReviewId(), participant.getId());
    }
}
