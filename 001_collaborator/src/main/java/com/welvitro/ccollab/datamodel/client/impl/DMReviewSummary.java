/*
 * Builds the client's review model from a Summary JSON object and merges later Summary objects
 * into it. fromJson parses everything into a new object and turns Gson's runtime errors into
 * ParseException. update runs that parse as a check, then apply walks the same JSON one section at
 * a time: general info, moving-on state, participants, overall conversation and the lists all
 * update in place. Every change goes into one ModelChanges, which fires the listener calls only
 * after the whole model is consistent. participantsByKey gives the same user or pool slot the same
 * key across updates. The raw JSON of the defect custom fields and template checklists is kept so
 * they are rebuilt only when it differs.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * A review as the client shows it, built from the server's Summary object for the logged-in user,
 * and the provider of the review's own conversation. A later Summary object of the same review is
 * applied with {@link #update(JsonObject, Integer, Executor)}: the objects of the model keep their
 * identity (matched by id, path, name or locator), take the new values and tell their listeners
 * what changed.
 * <p>
 * The model is not thread-safe: it is read and updated in one thread, the one of the executor that
 * updates go through (the UI thread for the review editor). Lists it returns are never changed
 * afterwards; an update replaces them.
 */
public class DMReviewSummary implements IReviewSummary {
    /**
     * A copy-on-write list is iterated as a snapshot, so adding or removing a listener while
     * notifications go out does not disturb them.
     */
    private final CopyOnWriteArrayList<IReviewSummaryListener> listeners = new CopyOnWriteArrayList<IReviewSummaryListener>();
    /**
     * Told by apply when the reason for not allowing a new comment or defect changes.
     */
    private final CopyOnWriteArrayList<IConversationProviderListener> providerListeners = new CopyOnWriteArrayList<IConversationProviderListener>();
    /**
     * Both ids are fixed at construction; the constructor shows how each falls back to the other.
     */
    private final int id;
    private final int reviewId;
    /**
     * apply replaces this only when it is given a non-null id, so an update with null keeps the
     * user already known.
     */
    private Integer currentUserId;
    private String name;
    private long refreshInterval;
    private final DMReviewGeneralInfo generalInfo;
    private final DMReviewMovingOn movingOn;
    /** By user id; pool slots without a user have negative keys. In the order they were added. */
    private LinkedHashMap<Integer, DMReviewParticipant> participants;
    private final DMConversation overallConversation;
    private List<DMCustomField> defectCustomFields;
    /**
     * The raw element the current defect custom fields were built from. apply compares the next
     * one to it with JsonElement's structural equals and rebuilds the fields only on a difference
     * or a template change.
     */
    private JsonElement defectCustomFieldsSource;
    private List<DMDefectLogEntry> defectLog;
    private List<DMScmMaterials> materials;
    private List<DMRemoteSystemItem> remoteSystemItems;
    private List<DMReviewChecklist> reviewChecklists;
    private List<DMTemplateChecklist> templateChecklists;
    /**
     * Plays the same role for the template checklists, which are rebuilt only when this element
     * differs.
     */
    private JsonElement templateChecklistsSource;
    private boolean allowsNewConversations;
    private String whyNotAllowedToCreateComment;
    private String whyNotAllowedToCreateDefect;

    private DMReviewSummary(JsonObject json, Integer currentUserId) throws ParseException {
        this.currentUserId = currentUserId;
        // reviewId falls back to "id", then to 0, and id falls back to the resolved reviewId. For
        // {"id": 7} both are 7. For {"reviewId": 7, "id": 3} reviewId is 7 and id is 3. With
        // neither key, both are 0.
        reviewId = JsonValues.integer(json, "reviewId", JsonValues.integer(json, "id", 0));
        id = JsonValues.integer(json, "id", reviewId);
        name = JsonValues.string(json, "name");
        refreshInterval = JsonValues.longValue(json, "refreshInterval", 0);
        // generalInfo is assigned before the defect custom fields are built, because their role
        // lookup, findRole, reads the review template from it.
        generalInfo = DMReviewGeneralInfo.fromJson(JsonValues.object(json, "generalInfo"), this);
        movingOn = DMReviewMovingOn.fromJson(JsonValues.object(json, "movingOn"), this);
        // The map exists but is empty when participantsByKey runs just below, so there is no slot
        // to reuse and new pool keys start at -1.
        participants = new LinkedHashMap<Integer, DMReviewParticipant>();
        for (Map.Entry<Integer, JsonObject> entry : participantsByKey(JsonValues.objects(json, "participants")).entrySet()) {
            participants.put(entry.getKey(), DMReviewParticipant.fromJson(entry.getValue(), this));
        }
        overallConversation = DMConversation.overallFromJson(JsonValues.object(json, "overallConversation"));
        // JsonObject.get gives null when the key is absent; that null is kept and compared like
        // any other value in apply.
        defectCustomFieldsSource = json.get("defectCustomFields");
        defectCustomFields = DMCustomField.fromJson(JsonValues.objects(json, "defectCustomFields"), this::findRole);
        defectLog = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "defectLog"),
                item -> DMDefectLogEntry.fromJson(item, this)));
        materials = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "materials"),
                item -> DMScmMaterials.fromJson(item, this)));
        remoteSystemItems = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "remoteSystemItems"),
                item -> DMRemoteSystemItem.fromJson(item, this)));
        reviewChecklists = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "reviewChecklists"),
                item -> DMReviewChecklist.fromJson(item, this)));
        templateChecklistsSource = json.get("templateChecklists");
        // Unlike the other lists, template checklists are built from the item alone, with no
        // reference back to this summary.
        templateChecklists = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "templateChecklists"),
                DMTemplateChecklist::fromJson));
        allowsNewConversations = JsonValues.bool(json, "allowsNewConversations");
        whyNotAllowedToCreateComment = JsonValues.string(json, "whyNotAllowedToCreateComment");
        whyNotAllowedToCreateDefect = JsonValues.string(json, "whyNotAllowedToCreateDefect");
    }

    /**
     * Builds the model of a review from the server's Summary object.
     *
     * @param currentUserId the id of the logged-in user the summary was made for, or null if
     *            unknown (conversation state changes of the current user are then not reported)
     * @throws ParseException when the JSON does not follow the wire format, such as a bad date
     */
    public static DMReviewSummary fromJson(JsonObject json, Integer currentUserId) throws ParseException {
        if (json == null) {
            throw new ParseException("The server sent no review summary", 0);
        }
        // Gson's typed accessors report a value of the wrong kind with these unchecked exceptions.
        // They are rethrown as one ParseException at offset 0 with the original as its cause, so
        // callers handle a single checked type.
        try {
            return new DMReviewSummary(json, currentUserId);
        } catch (IllegalStateException | ClassCastException | UnsupportedOperationException | NumberFormatException e) {
            ParseException parseException = new ParseException("Unexpected review summary from the server: " + e.getMessage(), 0);
            parseException.initCause(e);
            throw parseException;
        }
    }

    /**
     * Applies a fresh Summary object of the same review to this model. The JSON is read completely
     * first, so a ParseException leaves the model as it was. Then, in the executor's thread (or
     * in this one if the executor is null), every object takes its new values, and once they all
     * have, the listeners are told what changed.
     *
     * @param currentUserId the id of the logged-in user, or null to keep the one known
     */
    public void update(final JsonObject json, final Integer currentUserId, Executor executor) throws ParseException {
        // The new object is discarded; only the check matters. apply reads the same JSON again, so
        // each update parses the summary twice.
        fromJson(json, currentUserId);
        Runnable apply = new Runnable() {
            public void run() {
                // One ModelChanges collects every notification of this update, including those
                // from the nested objects it is passed to.
                ModelChanges changes = new ModelChanges();
                try {
                    apply(json, currentUserId, changes);
                } catch (ParseException e) {
                    // Cannot happen: the same JSON was read successfully above.
                    throw new IllegalStateException(e);
                }
                changes.fire();
            }
        };
        if (executor == null) {
            apply.run();
        } else {
            // The task may run after update has returned and reads the same JsonObject then. If
            // that object changed after the check, a ParseException in apply comes out as the
            // IllegalStateException above.
            executor.execute(apply);
        }
    }

    private void apply(JsonObject json, Integer newCurrentUserId, ModelChanges changes) throws ParseException {
        if (newCurrentUserId != null) {
            currentUserId = newCurrentUserId;
        }
        name = JsonValues.string(json, "name");
        refreshInterval = JsonValues.longValue(json, "refreshInterval", 0);
        // Captured so a template swap can be detected by object identity: a new template object
        // counts as a change even if its content is equal.
        Object templateBefore = generalInfo.getReviewTemplate();
        generalInfo.update(JsonValues.object(json, "generalInfo"), changes);
        boolean templateChanged = templateBefore != generalInfo.getReviewTemplate();
        movingOn.update(JsonValues.object(json, "movingOn"), changes);
        updateParticipants(JsonValues.objects(json, "participants"), changes);
        overallConversation.update(JsonValues.object(json, "overallConversation"), changes);

        JsonElement fieldsSource = json.get("defectCustomFields");
        // The custom fields resolve their roles through findRole, and so through the current
        // template. They are rebuilt when the template object changed as well as when their own
        // JSON did. The rebuilt fields are new objects, and no listener is told.
        if (templateChanged || !Objects.equals(fieldsSource, defectCustomFieldsSource)) {
            defectCustomFieldsSource = fieldsSource;
            defectCustomFields = DMCustomField.fromJson(JsonValues.objects(json, "defectCustomFields"), this::findRole);
        }

        final ArrayList<DMDefectLogEntry> addedEntries = new ArrayList<DMDefectLogEntry>();
        final ArrayList<DMDefectLogEntry> deletedEntries = new ArrayList<DMDefectLogEntry>();
        // Entries are matched by defect id: the defect id of each existing entry against
        // defectIdOf of each JSON item. Matched entries update in place, JSON items without a
        // match become new entries, and old entries without a match are collected as deleted.
        defectLog = Collections.unmodifiableList(ModelChanges.merge(defectLog, JsonValues.objects(json, "defectLog"),
                entry -> entry.getDefect().getId(), DMDefectLogEntry::defectIdOf, item -> DMDefectLogEntry.fromJson(item, this),
                (entry, item) -> entry.update(item, this, changes), addedEntries, deletedEntries));
        // Deletions are recorded before additions, so listeners hear of removed entries first;
        // materials and remote system items keep the same order.
        if (!deletedEntries.isEmpty()) {
            changes.record(listeners, listener -> listener.defectLogDeleted(this, deletedEntries));
        }
        if (!addedEntries.isEmpty()) {
            changes.record(listeners, listener -> listener.defectLogAdded(this, addedEntries));
        }

        final ArrayList<DMScmMaterials> addedMaterials = new ArrayList<DMScmMaterials>();
        final ArrayList<DMScmMaterials> deletedMaterials = new ArrayList<DMScmMaterials>();
        // Materials are keyed by a string id. Remote system items and review checklists are keyed
        // by an Integer id that is null when the JSON has none.
        materials = Collections.unmodifiableList(ModelChanges.merge(materials, JsonValues.objects(json, "materials"),
                DMScmMaterials::getId, item -> JsonValues.string(item, "id"), item -> DMScmMaterials.fromJson(item, this),
                (material, item) -> material.update(item, changes), addedMaterials, deletedMaterials));
        if (!deletedMaterials.isEmpty()) {
            changes.record(listeners, listener -> listener.scmMaterialsDeleted(this, deletedMaterials));
        }
        if (!addedMaterials.isEmpty()) {
            changes.record(listeners, listener -> listener.scmMaterialsAdded(this, addedMaterials));
        }

        final ArrayList<DMRemoteSystemItem> addedItems = new ArrayList<DMRemoteSystemItem>();
        final ArrayList<DMRemoteSystemItem> deletedItems = new ArrayList<DMRemoteSystemItem>();
        remoteSystemItems = Collections.unmodifiableList(ModelChanges.merge(remoteSystemItems,
                JsonValues.objects(json, "remoteSystemItems"), DMRemoteSystemItem::getId, item -> JsonValues.integerOrNull(item, "id"),
                item -> DMRemoteSystemItem.fromJson(item, this), (remoteItem, item) -> remoteItem.update(item, changes),
                addedItems, deletedItems));
        if (!deletedItems.isEmpty()) {
            changes.record(listeners, listener -> listener.remoteSystemItemsDeleted(this, deletedItems));
        }
        if (!addedItems.isEmpty()) {
            changes.record(listeners, listener -> listener.remoteSystemItemsAdded(this, addedItems));
        }

        // Each checklist's update gets the template-change flag. The added and deleted lists
        // passed here are never read, so no listener hears of checklists added or removed.
        reviewChecklists = Collections.unmodifiableList(ModelChanges.merge(reviewChecklists,
                JsonValues.objects(json, "reviewChecklists"), DMReviewChecklist::getId, item -> JsonValues.integerOrNull(item, "id"),
                item -> DMReviewChecklist.fromJson(item, this), (checklist, item) -> checklist.update(item, templateChanged, changes),
                new ArrayList<DMReviewChecklist>(), new ArrayList<DMReviewChecklist>()));
        JsonElement checklistsSource = json.get("templateChecklists");
        // Template checklists are rebuilt as new objects only when their JSON differs, and no
        // listener is told.
        if (!Objects.equals(checklistsSource, templateChecklistsSource)) {
            templateChecklistsSource = checklistsSource;
            templateChecklists = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "templateChecklists"),
                    DMTemplateChecklist::fromJson));
        }

        // This flag changes without a notification, unlike the two reasons below.
        allowsNewConversations = JsonValues.bool(json, "allowsNewConversations");
        final String newWhyNotComment = JsonValues.string(json, "whyNotAllowedToCreateComment");
        // Only a real change is recorded, so an unchanged reason, null to null included, fires
        // nothing.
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
     * The participants keep their entries, and their order; new ones come last.
     */
    private void updateParticipants(List<JsonObject> jsons, ModelChanges changes) throws ParseException {
        // Keyed while the current map is still in place, so pool slots without a user reuse the
        // keys of matching current slots.
        Map<Integer, JsonObject> fresh = participantsByKey(jsons);
        LinkedHashMap<Integer, DMReviewParticipant> updated = new LinkedHashMap<Integer, DMReviewParticipant>();
        final ArrayList<DMReviewParticipant> removed = new ArrayList<DMReviewParticipant>();
        // First pass, over the current entries in their order. An entry whose key is still present
        // is updated in place and kept; any other is removed.
        for (Map.Entry<Integer, DMReviewParticipant> entry : participants.entrySet()) {
            JsonObject json = fresh.get(entry.getKey());
            if (json == null) {
                removed.add(entry.getValue());
            } else {
                entry.getValue().update(json, this, changes);
                updated.put(entry.getKey(), entry.getValue());
            }
        }
        final ArrayList<DMReviewParticipant> added = new ArrayList<DMReviewParticipant>();
        // Second pass, in JSON order: keys not kept yet are new participants and go after the kept
        // ones. Example: current keys 5 and 8 with JSON keys 9 and 5 give 5 (updated) then 9
        // (added), and 8 is removed.
        for (Map.Entry<Integer, JsonObject> entry : fresh.entrySet()) {
            if (!updated.containsKey(entry.getKey())) {
                DMReviewParticipant participant = DMReviewParticipant.fromJson(entry.getValue(), this);
                updated.put(entry.getKey(), participant);
                added.add(participant);
            }
        }
        // The map is swapped before the events are recorded. Views returned earlier by
        // getParticipants keep showing the old map.
        participants = updated;
        if (!removed.isEmpty()) {
            changes.record(listeners, listener -> listener.participantsRemoved(this, removed));
        }
        if (!added.isEmpty()) {
            changes.record(listeners, listener -> listener.participantsAdded(this, added));
        }
    }

    /**
     * Keys the JSON participants as {@link #participants} is keyed: by user id; a pool slot
     * without a user takes the key of the current slot of the same group and role, else a new
     * negative key.
     */
    private Map<Integer, JsonObject> participantsByKey(List<JsonObject> jsons) {
        // A LinkedHashMap keeps the JSON order. A repeated user id keeps the position of its first
        // occurrence and the JSON object of its last.
        Map<Integer, JsonObject> byKey = new LinkedHashMap<Integer, JsonObject>();
        // Current pool keys already handed out in this call, so two identical JSON slots take two
        // different current slots.
        Set<Integer> claimed = new HashSet<Integer>();
        // A new pool key is one below the lowest current key, and at most -1. Example: keys 5, -1
        // and -2 give -3; keys 4 and 9 alone give -1.
        int nextPoolKey = -1;
        if (participants != null) {
            for (Integer key : participants.keySet()) {
                nextPoolKey = Math.min(nextPoolKey, key - 1);
            }
        }
        for (JsonObject json : jsons) {
            JsonObject user = JsonValues.object(json, "user");
            if (user != null) {
                // A user object without an id gets key 0.
                byKey.put(JsonValues.integer(user, "id", 0), json);
                continue;
            }
            Integer key = null;
            String guid = JsonValues.string(JsonValues.object(json, "poolGroup"), "guid");
            String role = JsonValues.string(json, "role");
            if (participants != null) {
                for (Map.Entry<Integer, DMReviewParticipant> entry : participants.entrySet()) {
                    DMReviewParticipant slot = entry.getValue();
                    // The first current slot that has a negative key, is unclaimed, still has no
                    // user, and has the same group guid and role system name is reused.
                    // Objects.equals lets a null guid or role match only null.
                    if (entry.getKey() < 0 && !claimed.contains(entry.getKey()) && slot.getUser() == null
                            && slot.getPoolGroup() != null && Objects.equals(guid, slot.getPoolGroup().getGuid())
                            && slot.getRole() != null && Objects.equals(role, slot.getRole().getSystemName())) {
                        key = entry.getKey();
                        break;
                    }
                }
            }
            if (key == null) {
                // Post-decrement: this slot takes the current value, and the next new slot gets
                // one lower.
                key = nextPoolKey--;
            }
            claimed.add(key);
            byKey.put(key, json);
        }
        return byKey;
    }

    /**
     * @return the role of that system name in the review's template; null for null
     */
    IRole findRole(String systemName) {
        // Reads the template at call time, so lookups made after a template change see the new
        // roles.
        return systemName == null ? null : generalInfo.getReviewTemplate().findRole(systemName);
    }

    /**
     * @return the id of the logged-in user the summary is made for, or null if unknown
     */
    public Integer getCurrentUserId() {
        return currentUserId;
    }

    public int getId() {
        return id;
    }

    public int getReviewId() {
        return reviewId;
    }

    public String getName() {
        return name;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public DMReviewGeneralInfo getGeneralInfo() {
        return generalInfo;
    }

    public DMReviewMovingOn getMovingOn() {
        return movingOn;
    }

    public Collection<? extends IReviewParticipant> getParticipants() {
        // A read-only view of the map current at the call. Updates replace the map, so the view
        // does not follow later updates.
        return Collections.unmodifiableCollection(participants.values());
    }

    /**
     * @return a copy of the participant entries: by user id, and pool slots without a user by
     *         negative keys
     */
    public HashMap<Integer, DMReviewParticipant> getParticipantsMap() {
        // The copy is a LinkedHashMap, so it keeps the order. Changes to it do not touch the model
        // until it is passed to setParticipants.
        return new LinkedHashMap<Integer, DMReviewParticipant>(participants);
    }

    /**
     * Replaces the participant entries and reports the entries removed and added.
     */
    public void setParticipants(HashMap<Integer, DMReviewParticipant> newParticipants) {
        LinkedHashMap<Integer, DMReviewParticipant> old = participants;
        participants = new LinkedHashMap<Integer, DMReviewParticipant>(newParticipants);
        // Entries are compared by identity, not equals. An object moved to another key is reported
        // as neither removed nor added, and an equal but new object counts as both.
        Set<DMReviewParticipant> oldEntries = Collections.newSetFromMap(new IdentityHashMap<DMReviewParticipant, Boolean>());
        oldEntries.addAll(old.values());
        Set<DMReviewParticipant> newEntries = Collections.newSetFromMap(new IdentityHashMap<DMReviewParticipant, Boolean>());
        newEntries.addAll(participants.values());
        ArrayList<DMReviewParticipant> removed = new ArrayList<DMReviewParticipant>();
        for (DMReviewParticipant participant : old.values()) {
            if (!newEntries.contains(participant)) {
                removed.add(participant);
            }
        }
        ArrayList<DMReviewParticipant> added = new ArrayList<DMReviewParticipant>();
        for (DMReviewParticipant participant : participants.values()) {
            if (!oldEntries.contains(participant)) {
                added.add(participant);
            }
        }
        // Unlike update, this fires at once in the calling thread, with its own ModelChanges.
        ModelChanges changes = new ModelChanges();
        if (!removed.isEmpty()) {
            changes.record(listeners, listener -> listener.participantsRemoved(this, removed));
        }
        if (!added.isEmpty()) {
            changes.record(listeners, listener -> listener.participantsAdded(this, added));
        }
        changes.fire();
    }

    public Collection<? extends IScmMaterials> getMaterials() {
        return materials;
    }

    public List<? extends IDefectLogEntry> getDefectLog() {
        return defectLog;
    }

    public List<? extends IRemoteSystemItem> getRemoteSystemItems() {
        return remoteSystemItems;
    }

    public List<? extends IReviewChecklist> getReviewChecklists() {
        return reviewChecklists;
    }

    public List<? extends ITemplateChecklist> getTemplateChecklists() {
        return templateChecklists;
    }

    public DMConversation getOverallConversation() {
        return overallConversation;
    }

    /**
     * @return none: the review's only conversation of its own is the overall one
     */
    public List<IConversation> getConversations() {
        return Collections.emptyList();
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

    public void addReviewSummaryListener(IReviewSummaryListener listener) {
        // addIfAbsent ignores a listener already registered, so each listener is called once per
        // change.
        listeners.addIfAbsent(listener);
    }

    public void removeReviewSummaryListener(IReviewSummaryListener listener) {
        listeners.remove(listener);
    }

    public void addConversationProviderListener(IConversationProviderListener listener) {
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
