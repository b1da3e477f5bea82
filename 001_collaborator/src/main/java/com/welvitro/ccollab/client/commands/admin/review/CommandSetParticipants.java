package com.welvitro.ccollab.client.commands.admin.review;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.client.commands.argrefs.IParticipantRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewPoolParticipantRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Replaces a review's participants with the given users and review pool slots, each in a role.
 */
public class CommandSetParticipants extends AbstractExistingReviewCommand {
    private IParticipantRef[] participants;
    private IReviewPoolParticipantRef[] poolParticipants;

    /**
     * @param participants every user participant the review is to have
     */
    public void setParticipants(IParticipantRef[] participants) {
        this.participants = participants;
    }

    /**
     * @param poolParticipants every review pool slot the review is to have
     */
    public void setPoolParticipants(IReviewPoolParticipantRef[] poolParticipants) {
        this.poolParticipants = poolParticipants;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // Both lists replace what the review has, so a list that was never given is not taken
        // for an empty one.
        if (participants == null || poolParticipants == null) {
            throw new CollabClientInvalidInputException(
                    "The participants and the review pool slots must both be given");
        }
        JsonArray users = new JsonArray();
        // Each user goes as its role and user id.
        for (IParticipantRef participant : participants) {
            JsonObject user = new JsonObject();
            user.addProperty("role", participant.getRole());
            user.addProperty("userId", participant.getUserId());
            users.add(user);
        }
        JsonArray slots = new JsonArray();
        // Each pool slot goes as its role and group guid.
        for (IReviewPoolParticipantRef poolParticipant : poolParticipants) {
            JsonObject slot = new JsonObject();
            slot.addProperty("role", poolParticipant.getRole());
            slot.addProperty("groupGuid", poolParticipant.getGroupGuid());
            slots.add(slot);
        }
        // Both lists go in one request. An empty array asks for none of that kind.
        createJsonApi().commandsApi().setParticipants(getReviewId(), users, slots);
    }
}
