/*
 * Takes a review pool slot for the requesting user. The slot, named by its role and pool group
 * guid, is sent as a small JSON object together with the review id to the JSON commands API.
 */
package com.welvitro.ccollab.client.commands.admin.review.reviewpool;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ReviewPoolParticipantRefBySpec;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Takes a review pool slot: the requesting user becomes the participant in the slot's role.
 */
public class CommandReviewPoolTake extends AbstractExistingReviewCommand {
    private ReviewPoolParticipantRefBySpec reviewPoolParticipant;

    public void setReviewPoolParticipant(ReviewPoolParticipantRefBySpec reviewPoolParticipant) {
        this.reviewPoolParticipant = reviewPoolParticipant;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        if (reviewPoolParticipant == null) {
            throw new CollabClientInvalidInputException("No review pool slot given to take");
        }
        // The slot is sent as an object with the fields "role" and "groupGuid". A slot built as
        // ("reviewer", g) becomes {"role":"reviewer","groupGuid":g}. Neither value is checked
        // here, and Gson's addProperty writes a null one as JSON null.
        JsonObject slot = new JsonObject();
        slot.addProperty("role", reviewPoolParticipant.getRole());
        slot.addProperty("groupGuid", reviewPoolParticipant.getGroupGuid());
        createJsonApi().commandsApi().takeReviewPoolSlot(getReviewId(), slot);
    }
}
