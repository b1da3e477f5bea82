package com.welvitro.collaborator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.DMActionItem;
import com.welvitro.ccollab.datamodel.client.impl.DMClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.impl.DMGroup;
import com.welvitro.ccollab.datamodel.client.impl.DMRemoteSystem;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewTemplate;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.ReviewApi;
import com.welvitro.collaborator.json.interfaces.user.response.ActionItemInfo;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The server calls behind the client's screens, turning the JSON API's answers into the client's
 * data model. Each call logs in first (asking for the password when needed); the data model
 * classes read the answers themselves.
 */
public class JsonAPIHandler {
    /** The type of action items where the user waits for others. */
    public static final String ACTION_ITEM_WAITING = "waiting";

    /** The error code of the server when the user may not open a review. */
    private static final String NOT_ALLOWED_TO_ACCESS_REVIEW = "(Code: NotAllowedToAccessReview )";

    /**
     * Only static calls; no instances.
     */
    private JsonAPIHandler() {
    }

    /**
     * Logs in (asking for the password when needed) and returns the logged-in user's action items.
     */
    public static List<DMActionItem> getActionItems() throws CollabClientException {
        LoginUtils.jsonLogin(Collaborator.getOptions(), Collaborator.getClientInterface());
        List<DMActionItem> items = new ArrayList<DMActionItem>();
        // Keeps the order of the server's answer.
        for (ActionItemInfo info : new JsonBatchCommand().getCollaboratorJsonApi().userApi().getActionItems()) {
            items.add(new DMActionItem(info.getReviewId(), info.getType(), info.getNextActionText(),
                    info.getReviewText(), info.getRoleText()));
        }
        return items;
    }

    /**
     * @return whether an action item of this type asks the user to act, rather than to wait
     */
    public static boolean isUserActionRequired(String type) {
        // Any other type, including null, counts as needing action.
        return !ACTION_ITEM_WAITING.equals(type);
    }

    /**
     * @return the server's settings and the logged-in user
     * @throws NoLicenseAvailableException declared for the callers that handle it; the server's
     *             wire format has no such error, so it is not thrown
     */
    public static IClientSystemGlobals getClientSystemGlobals() throws NoLicenseAvailableException, CollabClientException {
        // A missing answer becomes an error instead of reaching the parser.
        JsonObject globals = reviewApi().getClientSystemGlobals();
        if (globals == null) {
            throw new CollabClientException("The server sent no system globals");
        }
        return DMClientSystemGlobals.fromJson(globals);
    }

    /**
     * @return the model of the review, for the logged-in user
     * @throws CollabClientException also when the review does not exist or the user may not open
     *             it
     * @throws ParseException when the server's answer cannot be read, such as a bad date
     */
    public static DMReviewSummary getReviewSummary(int reviewId) throws CollabClientException, ParseException {
        UserInfo self = login();
        JsonObject summary = new JsonBatchCommand().getCollaboratorJsonApi().reviewApi().getReviewSummary(reviewId);
        // A null login result gives a model without a user id.
        return DMReviewSummary.fromJson(summary, self == null ? null : Integer.valueOf(self.getId()));
    }

    /**
     * Same as {@link #getReviewSummary(int)}.
     */
    public static DMReviewSummary getReviewSummary(Integer reviewId) throws CollabClientException, ParseException {
        // A null id throws NullPointerException when unboxed.
        return getReviewSummary(reviewId.intValue());
    }

    /**
     * Fetches the review again and applies it to the model: its objects keep their identity, take
     * the new values and tell their listeners what changed.
     *
     * @param consolidationMethods by SCM materials id, the consolidation methods that differ from
     *            the materials' defaults; sent to the server when there are any
     * @param executor runs the applying and the listener calls, such as the UI thread's executor
     * @param useExecutor whether to go through the executor; if false, the model is updated and
     *            the listeners are called in the calling thread
     * @throws ReviewAccessException when the user may no longer open the review
     * @throws NoLicenseAvailableException declared for the callers that handle it; the server's
     *             wire format has no such error, so it is not thrown
     * @throws CollabClientException when the server cannot be reached, the review no longer
     *             exists, or the server refuses otherwise
     * @throws ParseException when the server's answer cannot be read; the model is left as it was
     */
    public static void updateReviewSummary(DMReviewSummary reviewSummary, Map<String, ScmConsolidationMethod> consolidationMethods,
            Executor executor, boolean useExecutor)
            throws NoLicenseAvailableException, ReviewAccessException, CollabClientException, ParseException {
        JsonObject summary;
        UserInfo self;
        try {
            self = login();
            ReviewApi reviewApi = new JsonBatchCommand().getCollaboratorJsonApi().reviewApi();
            // Null and empty maps alike send the plain request without overrides.
            if (consolidationMethods == null || consolidationMethods.isEmpty()) {
                summary = reviewApi.getReviewSummary(reviewSummary.getReviewId());
            } else {
                summary = reviewApi.getReviewSummary(reviewSummary.getReviewId(), consolidationMethods);
            }
        } catch (CollabClientException e) {
            // The access error is recognised only by its code in the message text; an exception
            // without a message is rethrown unchanged.
            if (e.getMessage() != null && e.getMessage().contains(NOT_ALLOWED_TO_ACCESS_REVIEW)) {
                ReviewAccessException accessException = new ReviewAccessException(e.getMessage());
                // Keeps the server's exception as the cause.
                accessException.initCause(e);
                throw accessException;
            }
            throw e;
        }
        // Outside the try, so errors while applying are not turned into ReviewAccessException.
        // Without useExecutor a null executor is passed, which applies the update in this thread.
        reviewSummary.update(summary, self == null ? null : Integer.valueOf(self.getId()), useExecutor ? executor : null);
    }

    /**
     * @return the active review templates
     */
    public static List<? extends IReviewTemplate> getReviewTemplates() throws CollabClientException {
        List<DMReviewTemplate> templates = new ArrayList<DMReviewTemplate>();
        // One template that cannot be read fails the whole list.
        for (JsonObject template : objects(reviewApi().getReviewTemplates())) {
            try {
                templates.add(DMReviewTemplate.fromJson(template));
            } catch (ParseException e) {
                throw new CollabClientException("Could not read the review templates of the server: " + e.getMessage(), e);
            }
        }
        return templates;
    }

    /**
     * @return the groups the review may be associated with
     */
    public static List<? extends IGroup> getGroups(int reviewId) throws CollabClientException {
        List<DMGroup> groups = new ArrayList<DMGroup>();
        for (JsonObject group : objects(reviewApi().getGroups(reviewId))) {
            groups.add(DMGroup.fromJson(group));
        }
        return groups;
    }

    /**
     * @return the remote systems reviews can link to
     */
    public static List<DMRemoteSystem> getRemoteSystems() throws CollabClientException, ParseException {
        List<DMRemoteSystem> remoteSystems = new ArrayList<DMRemoteSystem>();
        for (JsonObject remoteSystem : objects(reviewApi().getRemoteSystems())) {
            remoteSystems.add(DMRemoteSystem.fromJson(remoteSystem));
        }
        return remoteSystems;
    }

    /**
     * @return the users of the JSON API's user objects, in the same order; empty for null
     */
    public static ArrayList<DMUser> getDMUsers(List<UserInfo> userInfos) {
        ArrayList<DMUser> users = new ArrayList<DMUser>();
        if (userInfos != null) {
            for (UserInfo info : userInfos) {
                // Falls back to the login when the display name is null or empty.
                String displayName = info.getDisplayName() == null || info.getDisplayName().isEmpty() ? info.getLogin()
                        : info.getDisplayName();
                users.add(new DMUser(info.getId(), displayName, info.getInitials()));
            }
        }
        return users;
    }

    /** Adds a checklist of the review's template to the review. */
    public static void addReviewChecklist(int reviewId, int checklistId) throws CollabClientException {
        reviewApi().addReviewChecklist(reviewId, checklistId);
    }

    public static void removeReviewChecklist(int reviewId, int checklistId) throws CollabClientException {
        reviewApi().removeReviewChecklist(reviewId, checklistId);
    }

    /** Ticks (true) or clears a checklist item for the logged-in user. */
    public static void setChecklistItemStatus(int reviewId, Integer checklistItemId, boolean status) throws CollabClientException {
        reviewApi().setChecklistItemStatus(reviewId, checklistItemId, status);
    }

    /** Links the review to the item that the reference names in the remote system. */
    public static void addRemoteSystemLink(int reviewId, Integer remoteSystemId, String reference) throws CollabClientException {
        reviewApi().addRemoteSystemLink(reviewId, remoteSystemId, reference);
    }

    /**
     * @param action "Refresh" reads the linked item's status again, "Remove" drops the link
     */
    public static void modifyRemoteSystems(int reviewId, Integer remoteSystemItemId, String action) throws CollabClientException {
        reviewApi().modifyRemoteSystems(reviewId, remoteSystemItemId, action);
    }

    private static UserInfo login() throws CollabClientException {
        // Its result may be null; callers then pass a null user id.
        return LoginUtils.jsonLogin(Collaborator.getOptions(), Collaborator.getClientInterface());
    }

    /**
     * Logs in and opens the review operations.
     */
    private static ReviewApi reviewApi() throws CollabClientException {
        // Every call logs in again before it opens the API, so an expired session is renewed.
        login();
        return new JsonBatchCommand().getCollaboratorJsonApi().reviewApi();
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<JsonObject>();
        if (array != null) {
            for (JsonElement element : array) {
                // A null array gives an empty list; elements that are not objects, such as JSON
                // nulls, are skipped.
                if (element.isJsonObject()) {
                    objects.add(element.getAsJsonObject());
                }
            }
        }
        return objects;
    }

    /**
     * @return the model of the review file that has the version, for the logged-in user
     * @throws CollabClientException also when the review or the version does not exist or the user
     *             may not open the review
     * @throws ParseException when the server's answer cannot be read
     */
    public static DMReviewFile getReviewFile(int reviewId, int versionId) throws CollabClientException, ParseException {
        // The requested version id is handed to the model along with the answer.
        return DMReviewFile.fromJson(reviewApi().getReviewFile(reviewId, versionId), versionId);
    }

    /**
     * Fetches the review file again and applies it to the model: its versions and conversations
     * keep their identity, take the new values and tell their listeners what changed.
     *
     * @param executor runs the applying and the listener calls, such as the UI thread's executor
     * @param useExecutor whether to go through the executor; if false, the model is updated and
     *            the listeners are called in the calling thread
     * @throws ReviewAccessException when the user may no longer open the review
     * @throws NoLicenseAvailableException declared for the callers that handle it; the server's
     *             wire format has no such error, so it is not thrown
     * @throws CollabClientException when the server cannot be reached, the file is no longer in
     *             the review, or the server refuses otherwise
     * @throws ParseException when the server's answer cannot be read; the model is left as it was
     */
    public static void updateReviewFile(DMReviewFile reviewFile, Executor executor, boolean useExecutor)
            throws NoLicenseAvailableException, ReviewAccessException, CollabClientException, ParseException {
        JsonObject file;
        try {
            // Inside the try, so a login failure that carries the access code also becomes
            // ReviewAccessException.
            file = reviewApi().getReviewFile(reviewFile.getReviewId(), reviewFile.getVersionId());
        } catch (CollabClientException e) {
            if (e.getMessage() != null && e.getMessage().contains(NOT_ALLOWED_TO_ACCESS_REVIEW)) {
                ReviewAccessException accessException = new ReviewAccessException(e.getMessage());
                accessException.initCause(e);
                throw accessException;
            }
            throw e;
        }
        // Without useExecutor a null executor is passed, which applies the update in this thread.
        reviewFile.update(file, useExecutor ? executor : null);
    }
}
