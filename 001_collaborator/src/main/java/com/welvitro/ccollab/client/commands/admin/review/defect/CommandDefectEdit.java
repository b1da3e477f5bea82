package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Changes a defect's text and custom fields. Only what was set is sent; the rest stays as it is.
 */
public class CommandDefectEdit extends AbstractDefectCommand {
    private String comment;
    /**
     * Null, unlike in CommandDefectCreate, means the fields stay as they are; an empty array is
     * still sent.
     */
    private ICustomFieldRef[] customFields;

    /**
     * @param comment the defect's new text
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCustomFields(ICustomFieldRef[] customFields) {
        this.customFields = customFields;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        JsonObject changes = new JsonObject();
        // An empty string is sent as the new text; only null leaves the text as it is.
        if (comment != null) {
            changes.addProperty("text", comment);
        }
        if (customFields != null) {
            changes.add("customFieldValues", toCustomFieldValues(customFields));
        }
        createJsonApi().commandsApi().editDefect(getReviewIdIfGiven(), getDefectId(), changes);
    }
}
