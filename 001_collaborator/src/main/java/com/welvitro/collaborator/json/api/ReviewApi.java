package com.welvitro.collaborator.json.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import java.util.Map;

/**
 * Operations on reviews. The read operations answer the review data as the wire format defines
 * it, which the client's data model reads itself.
 */
public interface ReviewApi {
    /**
     * Finding reviews, and ending a batch of commands, go through this API.
     */
    UtilitiesApi utilitiesApi();

    /**
     * The files of a review's materials are read and added through this API.
     */
    ReviewMaterialsApi reviewMaterialsApi();

    /**
     * @return the Globals object: the server's settings and the logged-in user
     */
    JsonObject getClientSystemGlobals() throws CollabClientException;

    /**
     * @return the Summary object of the review, for the logged-in user
     */
    JsonObject getReviewSummary(int reviewId) throws CollabClientException;

    /**
     * @param consolidationMethods by SCM materials id, the methods that differ from the materials'
     *            defaults
     * @return the Summary object of the review, for the logged-in user
     */
    JsonObject getReviewSummary(int reviewId, Map<String, ScmConsolidationMethod> consolidationMethods) throws CollabClientException;

    /**
     * @return the active review templates, as Template objects
     */
    JsonArray getReviewTemplates() throws CollabClientException;

    /**
     * @return the Group objects of the groups the review may be associated with
     */
    JsonArray getGroups(int reviewId) throws CollabClientException;

    /**
     * @return the remote systems reviews can link to, as {"id", "title"} objects
     */
    JsonArray getRemoteSystems() throws CollabClientException;

    /**
     * The participants of reviews are read and changed through this API.
     */
    ParticipantsApi participantsApi();

    void addReviewChecklist(int reviewId, int checklistId) throws CollabClientException;

    void removeReviewChecklist(int reviewId, int checklistId) throws CollabClientException;

    void setChecklistItemStatus(int reviewId, int checklistItemId, boolean status) throws CollabClientException;

    void addRemoteSystemLink(int reviewId, int remoteSystemId, String reference) throws CollabClientException;

    /**
     * @param action "Refresh" or "Remove"
     */
    void modifyRemoteSystems(int reviewId, int remoteSystemItemId, String action) throws CollabClientException;

    /**
     * @return the ReviewFile object of the file that has the version, for the logged-in user
     */
    JsonObject getReviewFile(int reviewId, int versionId) throws CollabClientException;
}
