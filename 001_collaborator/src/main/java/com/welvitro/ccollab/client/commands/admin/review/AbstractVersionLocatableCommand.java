package com.welvitro.ccollab.client.commands.admin.review;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;

/**
 * A command on one conversation of a review. An existing conversation is named by the id of its
 * first comment; a conversation that has none yet by its place: the file version (none for the
 * review itself) and the locator within it.
 */
public abstract class AbstractVersionLocatableCommand extends AbstractExistingReviewCommand {
    private Integer conversationId;
    /**
     * Integer so null means unset. The int setter cannot unset it once given.
     */
    private Integer versionId;
    private ILocator locator;

    /**
     * Names an existing conversation.
     *
     * @param conversationId the id of the conversation's first comment
     */
    public void setConversationId(Integer conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * @param versionId the file version the conversation is about
     */
    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    /**
     * @param locator where in the version, or in the review, the conversation is
     */
    public void internalSetLocator(ILocator locator) {
        this.locator = locator;
    }

    /**
     * @return the conversation as the server takes it: {"conversationId"} for an existing one,
     *         else {"versionId"?, "locator"}
     * @throws CollabClientInvalidInputException if neither a conversation nor a place was given
     */
    protected JsonObject getConversation() throws CollabClientException {
        JsonObject conversation = new JsonObject();
        // A named conversation wins; version and locator are then ignored.
        if (conversationId != null) {
            conversation.addProperty("conversationId", conversationId);
            return conversation;
        }
        if (locator == null) {
            throw new CollabClientInvalidInputException("No conversation, and no place for a new one, was given");
        }
        // Without a version the conversation is on the review itself.
        if (versionId != null) {
            conversation.addProperty("versionId", versionId);
        }
        conversation.add("locator", toJson(locator));
        return conversation;
    }

    private static JsonObject toJson(ILocator locator) throws CollabClientException {
        JsonObject json = new JsonObject();
        // The enum constant's name, e.g. the type of a LineLocator.
        json.addProperty("type", locator.getType().name());
        if (locator instanceof OverallLocator) {
            return json;
        }
        if (locator instanceof LineLocator) {
            json.addProperty("lineNumber", ((LineLocator) locator).getLineNumber());
            return json;
        }
        if (locator instanceof CoordinateLocator) {
            CoordinateLocator coordinate = (CoordinateLocator) locator;
            json.addProperty("page", coordinate.getPage());
            json.addProperty("x", coordinate.getX());
            json.addProperty("y", coordinate.getY());
            json.addProperty("size", coordinate.getSize());
            return json;
        }
        if (locator instanceof LabelLocator) {
            json.addProperty("label", ((LabelLocator) locator).getLabel());
            return json;
        }
        // A locator of another class is refused rather than sent with its type alone.
        throw new CollabClientInvalidInputException("Cannot send a locator of type " + locator.getClass().getName());
    }
}
