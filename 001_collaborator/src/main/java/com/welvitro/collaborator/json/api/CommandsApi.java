package com.welvitro.collaborator.json.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;

/**
 * The review commands: each changes a review on the server. The first argument is always the
 * review's id, but for createReview, which makes one. A conversation is named by a JSON object,
 * either {"conversationId": id of its first comment} or {"versionId": file version (absent for
 * the review itself), "locator": Locator}.
 * Custom field values are {"title": ["value", ...]}. The defect operations may be given a null
 * review id: a defect's id names it on the server.
 */
public interface CommandsApi {
    /**
     * @param changes the members to change: "title", "customFieldValues", "groupGuid",
     *            "templateName", "participantCustomFieldValues" ([{"login", "title", "values"}]),
     *            "checklistItemCustomFieldValues" ([{"checklistItemId", "title", "values"}]);
     *            absent members are left unchanged
     */
    void editReview(int reviewId, JsonObject changes) throws CollabClientException;

    /**
     * The next methods take only the review id.
     */
    void cancelReview(int reviewId) throws CollabClientException;

    void deleteReview(int reviewId) throws CollabClientException;

    void rejectReview(int reviewId) throws CollabClientException;

    void reopenReview(int reviewId) throws CollabClientException;

    /**
     * The requesting participant finishes the review, or the author the rework.
     */
    void finishReview(int reviewId) throws CollabClientException;

    /**
     * Replaces the review's participants.
     *
     * @param participants the user participants, [{"role": system name, "userId": id}]
     * @param poolParticipants the review pool slots, [{"role": system name, "groupGuid": guid}]
     */
    void setParticipants(int reviewId, JsonArray participants, JsonArray poolParticipants) throws CollabClientException;

    void pokeParticipant(int reviewId, int userId) throws CollabClientException;

    /**
     * Makes the requesting user the participant of one review pool slot.
     *
     * @param slot {"role": system name, "groupGuid": guid}
     */
    void takeReviewPoolSlot(int reviewId, JsonObject slot) throws CollabClientException;

    /**
     * The conversation object takes either of the two forms described for this interface.
     */
    void createComment(int reviewId, JsonObject conversation, String text) throws CollabClientException;

    /**
     * commentId names one comment. The id of a conversation's first comment also names that
     * conversation.
     */
    void redactComment(int reviewId, int commentId) throws CollabClientException;

    void markConversationRead(int reviewId, JsonObject conversation) throws CollabClientException;

    void acceptConversation(int reviewId, JsonObject conversation) throws CollabClientException;

    /**
     * customFieldValues has the form {"title": ["value", ...]}, as it does for reviews.
     */
    void createDefect(int reviewId, JsonObject conversation, String text, JsonObject customFieldValues)
            throws CollabClientException;

    /**
     * @param changes the members to change: "text", "customFieldValues"; absent members are left
     *            unchanged
     */
    void editDefect(Integer reviewId, int defectId, JsonObject changes) throws CollabClientException;

    /**
     * Like editDefect, this and the other defect operations below accept a null reviewId, because
     * the defect id alone names the defect.
     */
    void markDefectFixed(Integer reviewId, int defectId) throws CollabClientException;

    void markDefectOpen(Integer reviewId, int defectId) throws CollabClientException;

    void markDefectExternal(Integer reviewId, int defectId, String externalName) throws CollabClientException;

    void markDefectNotExternal(Integer reviewId, int defectId) throws CollabClientException;

    void deleteDefect(Integer reviewId, int defectId) throws CollabClientException;

    /**
     * Creates a review with the requesting user as its author.
     *
     * @param review {"title"?}: without a title the server gives one
     * @return the new review
     */
    ReviewInfo createReview(JsonObject review) throws CollabClientException;

    /**
     * Adds changelists to the review's materials.
     *
     * @param changelists Changelist objects, each file's versions with their content inline
     */
    void addChangelists(int reviewId, JsonArray changelists) throws CollabClientException;
}
