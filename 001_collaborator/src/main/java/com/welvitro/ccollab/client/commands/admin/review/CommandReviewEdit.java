/*
 * Sends one edit request holding the review's title, custom fields, group, template, and the
 * custom field values of its participants and checklist items. Each setter only stores its value,
 * and a field left null is left out of the JSON. The review id is parsed only at the end, after
 * the JSON is built.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.client.commands.argrefs.GroupRefByGuid;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewTemplateRefByName;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Changes a review's general information, its participants' custom fields and its checklist
 * items' custom fields. Only what was set is sent; the rest stays as it is.
 */
public class CommandReviewEdit extends AbstractExistingReviewCommand {
    private String title;
    /**
     * Null means unset and leaves the key out, while an empty array still sends an empty object.
     */
    private ICustomFieldRef[] customFields;
    private GroupRefByGuid group;
    private ReviewTemplateRefByName template;
    /**
     * Each entry names its participant through getUser, so the same title can appear once per
     * participant.
     */
    private ICustomFieldRef[] participantCustomFields;
    /**
     * Each entry names its checklist item through getChecklistItemId.
     */
    private ICustomFieldRef[] checklistItemCustomFields;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param customFields the review's own custom fields
     */
    public void setCustomFields(ICustomFieldRef[] customFields) {
        this.customFields = customFields;
    }

    public void setGroup(GroupRefByGuid group) {
        this.group = group;
    }

    public void setTemplate(ReviewTemplateRefByName template) {
        this.template = template;
    }

    /**
     * @param participantCustomFields fields of participants, each naming its participant by login
     */
    public void setParticipantCustomFields(ICustomFieldRef[] participantCustomFields) {
        this.participantCustomFields = participantCustomFields;
    }

    /**
     * @param checklistItemCustomFields fields of checklist items, each naming its item by id
     */
    public void setChecklistItemCustomFields(ICustomFieldRef[] checklistItemCustomFields) {
        this.checklistItemCustomFields = checklistItemCustomFields;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // Gets only the keys whose values were set, so an edit with nothing set sends an empty
        // object.
        JsonObject changes = new JsonObject();
        if (title != null) {
            changes.addProperty("title", title);
        }
        if (customFields != null) {
            // Two entries with the same title become one key in a Gson JsonObject, the later one
            // replacing the earlier.
            changes.add("customFieldValues", toCustomFieldValues(customFields));
        }
        if (group != null) {
            changes.addProperty("groupGuid", group.getGuid());
        }
        if (template != null) {
            changes.addProperty("templateName", template.getName());
        }
        if (participantCustomFields != null) {
            // An array rather than an object, because several participants can share a title. For
            // example, fields for two logins with title "Notes" give two elements, each with its
            // own login and values.
            JsonArray values = new JsonArray();
            for (ICustomFieldRef customField : participantCustomFields) {
                JsonObject value = new JsonObject();
                value.addProperty("login", customField.getUser());
                value.addProperty("title", customField.getTitle());
                value.add("values", toJsonArray(customField));
                values.add(value);
            }
            changes.add("participantCustomFieldValues", values);
        }
        if (checklistItemCustomFields != null) {
            JsonArray values = new JsonArray();
            for (ICustomFieldRef customField : checklistItemCustomFields) {
                JsonObject value = new JsonObject();
                value.addProperty("checklistItemId", customField.getChecklistItemId());
                value.addProperty("title", customField.getTitle());
                value.add("values", toJsonArray(customField));
                values.add(value);
            }
            changes.add("checklistItemCustomFieldValues", values);
        }
        // getReviewId runs only here, after the JSON is built, so a missing or non-numeric id
        // throws before anything is sent.
        createJsonApi().commandsApi().editReview(getReviewId(), changes);
    }
}
