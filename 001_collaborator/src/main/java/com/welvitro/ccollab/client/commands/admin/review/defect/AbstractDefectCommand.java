package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.DefectRefById;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;

import org.apache.commons.lang.StringUtils;

/**
 * A command on one existing defect of a review. The defect's id names it on the server, so the
 * review may be left out, as it is for the defect edits a conversations view saves.
 */
public abstract class AbstractDefectCommand extends AbstractExistingReviewCommand {
    private DefectRefById defect;

    public void setDefect(DefectRefById defect) {
        this.defect = defect;
    }

    /**
     * @throws CollabClientInvalidInputException if no defect was given
     */
    protected int getDefectId() throws CollabClientException {
        // A defect reference with a null id counts as no defect, so subclasses always get an int
        // and never unbox null.
        if (defect == null || defect.getId() == null) {
            throw new CollabClientInvalidInputException("No defect given to " + getClass().getSimpleName());
        }
        return defect.getId();
    }

    /**
     * @return the id of the review given, or null if none was given
     */
    protected Integer getReviewIdIfGiven() throws CollabClientException {
        // A blank review spec gives null rather than an error, so the server is left to find the
        // defect by its id alone.
        return StringUtils.isBlank(getReview()) ? null : Integer.valueOf(getReviewId());
    }
}
