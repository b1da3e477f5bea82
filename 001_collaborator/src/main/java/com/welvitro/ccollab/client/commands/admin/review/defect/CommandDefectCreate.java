/*
 * Creates a defect from text and optional custom field values. Callers set both, then executeJson
 * rejects blank text and passes the review id, the conversation, the text and the converted field
 * values to the JSON commands API.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.ccollab.client.commands.admin.review.AbstractVersionLocatableCommand;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Opens a defect in a conversation, starting the conversation if it has none yet.
 */
public class CommandDefectCreate extends AbstractVersionLocatableCommand {
    private String comment;
    /**
     * Starts as the shared empty array, so a defect created without any fields set still hands a
     * non-null array to toCustomFieldValues.
     */
    private ICustomFieldRef[] customFields = ICustomFieldRef.EMPTY_ARRAY;

    /**
     * @param comment the defect's text
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @param customFields the defect's custom fields
     */
    public void setCustomFields(ICustomFieldRef[] customFields) {
        this.customFields = customFields;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // isBlank treats null, empty and whitespace-only text alike, so "   " is refused as well
        // as a missing comment.
        if (StringUtils.isBlank(comment)) {
            throw new CollabClientInvalidInputException("Defect text must not be blank");
        }
        createJsonApi().commandsApi().createDefect(getReviewId(), getConversation(), comment,
                toCustomFieldValues(customFields));
    }
}
