package com.welvitro.ccollab.client.commands;

import com.google.gson.JsonArray;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A command that adds changelists, built by com.welvitro.ccollab.datamodel.Scm, to a review's
 * materials. What it leaves out is reported as its execution result message.
 */
public abstract class AbstractAddChangelistsCommand extends AbstractExistingReviewCommand {
    /**
     * Collected over the whole run and joined one per line into the result message. An empty list
     * gives an empty message.
     */
    private final List<String> warnings = new ArrayList<String>();

    /**
     * @return the server's patterns of binary file names
     */
    protected static String getBinaryFilePatterns(CollaboratorJsonApi api) throws CollabClientException {
        return api.systemAdminApi().systemApi().fileTypesApi().getBinaryFilePatterns();
    }

    protected void addWarning(String warning) {
        warnings.add(warning);
    }

    /**
     * Sends the changelists, if there are any, sets the execution result message and keeps the
     * review as the last one changes were added to.
     */
    protected void addChangelists(CollaboratorJsonApi api, int reviewId, JsonArray changelists) throws CollabClientException {
        // With an empty array nothing is sent. The review is still recorded as the last one, and
        // the warnings are still reported.
        if (changelists.size() > 0) {
            api.commandsApi().addChangelists(reviewId, changelists);
        }
        ConfigUtils.saveLastReview(reviewId);
        setExecutionResultMessage(StringUtils.join(warnings, "\n"));
    }
}
