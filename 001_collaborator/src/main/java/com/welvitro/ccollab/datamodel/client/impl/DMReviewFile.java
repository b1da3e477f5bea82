package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IAutomaticLink;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * A file of a review as the compare editor shows it, built from the server's ReviewFile object for
 * the logged-in user: its versions, and the conversations about it, each started on one version.
 * A later ReviewFile object of the same file is applied with {@link #update(JsonObject, Executor)}:
 * versions (by id) and conversations (by version and locator) keep their identity, take the new
 * values and tell their listeners what changed.
 * <p>
 * Like the review summary, the model is read and updated in the thread of the executor that
 * updates go through; lists it returns are never changed afterwards.
 */
public class DMReviewFile implements IReviewFile {
    private final CopyOnWriteArrayList<IConversationProviderListener> providerListeners = new CopyOnWriteArrayList<IConversationProviderListener>();
    private final int id;
    private final int reviewId;
    private final int versionId;
    private String name;
    private long refreshInterval;
    private List<DMVersion> versions;
    private Map<String, Integer> reviewPathVersionIds;
    private List<DMAutomaticLink> automaticLinks;
    private final DMConversation overallConversation;
    private List<DMConversation> conversations;
    /** The id of the version each conversation was started on. */
    private Map<DMConversation, Integer> conversationVersionIds = new IdentityHashMap<DMConversation, Integer>();
    private List<DMCustomField> defectCustomFields;
    private JsonElement defectCustomFieldsSource;
    private boolean allowsNewConversations;
    private String whyNotAllowedToCreateComment;
    private String whyNotAllowedToCreateDefect;

    private DMReviewFile(JsonObject json, int versionId) throws ParseException {
        this.versionId = versionId;
        // A JSON without "reviewId" takes its "id", and one with neither gets 0; id in turn falls
        // back to reviewId. With only "id": 7 both are 7; with "reviewId": 3 and "id": 9 they stay
        // 3 and 9.
        reviewId = JsonValues.integer(json, "reviewId", JsonValues.integer(json, "id", 0));
        id = JsonValues.integer(json, "id", reviewId);
        name = JsonValues.string(json, "name");
        refreshInterval = JsonValues.longValue(json, "refreshInterval", 0);
        versions = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "versions"),
                item -> DMVersion.fromJson(item, this)));
        reviewPathVersionIds = pathVersionIds(json);
        automaticLinks = automaticLinks(json);
        overallConversation = DMConversation.overallFromJson(JsonValues.object(json, "overallConversation"));
        conversations = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "conversations"),
                item -> buildConversation(item, conversationVersionIds)));
        // The raw member is kept so that an update can tell whether the field definitions changed.
        defectCustomFieldsSource = json.get("defectCustomFields");
        defectCustomFields = defectCustomFields(json);
        allowsNewConversations = JsonValues.bool(json, "allowsNewConversations");
        whyNotAllowedToCreateComment = JsonValues.string(json, "whyNotAllowedToCreateComment");
        whyNotAllowedToCreateDefect = JsonValues.string(json, "whyNotAllowedToCreateDefect");
    }

    /**
     * Builds the model of a review file from the server's ReviewFile object.
     *
     * @param versionId the version the file was asked for; updates ask for it again
     * @throws ParseException when the JSON does not follow the wire format
     */
    public static DMReviewFile fromJson(JsonObject json, int versionId) throws ParseException {
        if (json == null) {
            throw new ParseException("The server sent no review file", 0);
        }
        try {
            return new DMReviewFile(json, versionId);
        } catch (IllegalStateException | ClassCastException | UnsupportedOperationException | NumberFormatException e) {
            ParseException parseException = new ParseException("Unexpected review file from the server: " + e.getMessage(), 0);
            parseException.initCause(e);
            throw parseException;
        }
    }

    /**
     * Applies a fresh ReviewFile object of the same file to this model. The JSON is read completely
     * first, so a ParseException leaves the model as it was. Then, in the executor's thread (or in
     * this one if the executor is null), every object takes its new values, and once they all
     * have, the listeners are told what changed.
     */
    public void update(final JsonObject json, Executor executor) throws ParseException {
        // The model built here only checks the JSON and is dropped; any ParseException leaves from
        // here, before anything of this model changed.
        fromJson(json, versionId);
        Runnable apply = new Runnable() {
            public void run() {
                ModelChanges changes = new ModelChanges();
                try {
                    apply(json, changes);
                } catch (ParseException e) {
                    // Cannot happen: the same JSON was read successfully above.
                    throw new IllegalStateException(e);
                }
                // Fired only after every object took its values, so a listener sees the whole new
                // state.
                changes.fire();
            }
        };
        // Without an executor the update is applied, and listeners told, before update returns.
        if (executor == null) {
            apply.run();
        } else {
            executor.execute(apply);
        }
    }

    private void apply(JsonObject json, ModelChanges changes) throws ParseException {
        name = JsonValues.string(json, "name");
        refreshInterval = JsonValues.longValue(json, "refreshInterval", 0);
        versions = Collections.unmodifiableList(ModelChanges.merge(versions, JsonValues.objects(json, "versions"),
                DMVersion::getId, DMVersion::idOf, item -> DMVersion.fromJson(item, this),
                (version, item) -> version.update(item), new ArrayList<DMVersion>(), new ArrayList<DMVersion>()));
        reviewPathVersionIds = pathVersionIds(json);
        automaticLinks = automaticLinks(json);
        overallConversation.update(JsonValues.object(json, "overallConversation"), changes);

        // Changes go into a copy, so getVersion(conversation) keeps answering from the old map
        // until the merge is done; buildConversation enters new conversations in the copy.
        final Map<DMConversation, Integer> versionIds = new IdentityHashMap<DMConversation, Integer>(conversationVersionIds);
        final ArrayList<DMConversation> added = new ArrayList<DMConversation>();
        final ArrayList<DMConversation> removed = new ArrayList<DMConversation>();
        // Existing conversations are matched to JSON objects by version id and locator.
        // Arrays.asList compares element by element, so [12, locator] matches the JSON of version
        // 12 at an equal locator, and a null version id matches only a null one.
        conversations = Collections.unmodifiableList(ModelChanges.merge(conversations, JsonValues.objects(json, "conversations"),
                conversation -> Arrays.asList(versionIds.get(conversation), conversation.getLocator()), DMReviewFile::conversationKeyOf,
                item -> buildConversation(item, versionIds), (conversation, item) -> conversation.update(item, changes),
                added, removed));
        // Removed conversations leave the map, so it holds only conversations of the list.
        for (DMConversation conversation : removed) {
            versionIds.remove(conversation);
        }
        conversationVersionIds = versionIds;
        // Provider listeners hear of additions here, with the list the merge filled.
        if (!added.isEmpty()) {
            changes.record(providerListeners, listener -> listener.conversationsAdded(this, added));
        }

        JsonElement fieldsSource = json.get("defectCustomFields");
        // Gson compares JSON elements by content, so unchanged definitions keep the same
        // DMCustomField objects.
        if (!Objects.equals(fieldsSource, defectCustomFieldsSource)) {
            defectCustomFieldsSource = fieldsSource;
            defectCustomFields = defectCustomFields(json);
        }

        // Changes of this flag record no event.
        allowsNewConversations = JsonValues.bool(json, "allowsNewConversations");
        final String newWhyNotComment = JsonValues.string(json, "whyNotAllowedToCreateComment");
        if (!Objects.equals(newWhyNotComment, whyNotAllowedToCreateComment)) {
            whyNotAllowedToCreateComment = newWhyNotComment;
            changes.record(providerListeners, listener -> listener.whyNotAllowedToCreateCommentChanged(this, newWhyNotComment));
        }
        final String newWhyNotDefect = JsonValues.string(json, "whyNotAllowedToCreateDefect");
        if (!Objects.equals(newWhyNotDefect, whyNotAllowedToCreateDefect)) {
            whyNotAllowedToCreateDefect = newWhyNotDefect;
            changes.record(providerListeners, listener -> listener.whyNotAllowedToCreateDefectChanged(this, newWhyNotDefect));
        }
    }

    /**
     * The version id may be null; such a conversation then has no version in
     * getVersion(conversation).
     */
    private static DMConversation buildConversation(JsonObject json, Map<DMConversation, Integer> versionIds) throws ParseException {
        DMConversation conversation = DMConversation.fromJson(json, JsonValues.locator(JsonValues.object(json, "locator")));
        versionIds.put(conversation, JsonValues.integerOrNull(json, "versionId"));
        return conversation;
    }

    /**
     * @return what identifies the conversation of a JSON object: its version and its locator
     */
    private static Object conversationKeyOf(JsonObject json) throws ParseException {
        // Must give the same kind of key as the merge's key of an existing conversation, or the
        // two are never equal.
        return Arrays.asList(JsonValues.integerOrNull(json, "versionId"), JsonValues.locator(JsonValues.object(json, "locator")));
    }

    private static Map<String, Integer> pathVersionIds(JsonObject json) {
        Map<String, Integer> ids = new LinkedHashMap<String, Integer>();
        // A missing member gives an empty map; entries whose id reads as null are left out, and
        // the JSON's order is kept.
        JsonObject member = JsonValues.object(json, "reviewPathVersionIds");
        if (member != null) {
            for (String path : member.keySet()) {
                Integer pathVersionId = JsonValues.integerOrNull(member, path);
                if (pathVersionId != null) {
                    ids.put(path, pathVersionId);
                }
            }
        }
        return Collections.unmodifiableMap(ids);
    }

    private static List<DMAutomaticLink> automaticLinks(JsonObject json) {
        List<DMAutomaticLink> links = new ArrayList<DMAutomaticLink>();
        for (JsonObject item : JsonValues.objects(json, "automaticLinks")) {
            links.add(DMAutomaticLink.fromJson(item));
        }
        return Collections.unmodifiableList(links);
    }

    /**
     * The roles of the review are not sent with a file, so the fields have no modifying role.
     */
    private static List<DMCustomField> defectCustomFields(JsonObject json) throws ParseException {
        // No system name resolves to a role.
        return DMCustomField.fromJson(JsonValues.objects(json, "defectCustomFields"), systemName -> null);
    }

    /**
     * @return the review's id, as for the review summary: commands about the file's conversations
     *         are sent for it
     */
    public int getId() {
        return id;
    }

    public int getReviewId() {
        return reviewId;
    }

    /**
     * @return the id of the version the file was asked for
     */
    public int getVersionId() {
        return versionId;
    }

    /**
     * @return the file's path in the version it was asked for
     */
    public String getName() {
        return name;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * @return the file's versions in the review, oldest first
     */
    public List<DMVersion> getVersions() {
        return versions;
    }

    /**
     * @return the version of that id, or null if the file has none
     */
    public DMVersion getVersion(int id) {
        for (DMVersion version : versions) {
            if (version.getId() == id) {
                return version;
            }
        }
        return null;
    }

    /**
     * @return the version the conversation was started on; null for the overall conversation, or
     *         a conversation that is not the file's
     */
    public DMVersion getVersion(IConversation conversation) {
        // The map compares by identity, so only this model's own conversation objects are found;
        // an equal copy gives null.
        Integer conversationVersionId = conversationVersionIds.get(conversation);
        return conversationVersionId == null ? null : getVersion(conversationVersionId.intValue());
    }

    public Map<String, Integer> getReviewPathVersionIds() {
        return reviewPathVersionIds;
    }

    public List<? extends IAutomaticLink> getAutomaticLinks() {
        return automaticLinks;
    }

    /**
     * @return the conversation about the file as a whole
     */
    public DMConversation getOverallConversation() {
        return overallConversation;
    }

    public List<IConversation> getConversations() {
        return Collections.<IConversation>unmodifiableList(conversations);
    }

    public boolean allowsNewConversations() {
        return allowsNewConversations;
    }

    public List<? extends ICustomField> getDefectCustomFields() {
        return defectCustomFields;
    }

    public String getWhyNotAllowedToCreateComment() {
        return whyNotAllowedToCreateComment;
    }

    public String getWhyNotAllowedToCreateDefect() {
        return whyNotAllowedToCreateDefect;
    }

    public void addConversationProviderListener(IConversationProviderListener listener) {
        // Adding the same listener twice keeps one entry, so it is told once.
        providerListeners.addIfAbsent(listener);
    }

    public void removeConversationProviderListener(IConversationProviderListener listener) {
        providerListeners.remove(listener);
    }

    @Override
    public String toString() {
        return name;
    }
}
