/*
 * A review participant, that is a user or a group's pool slot, built from a participant JSON
 * object with its role looked up by name in the summary passed in. update applies a later object
 * for the same entry. It records roleChanged, stateChanged and signatureStatusChanged into the
 * caller's ModelChanges only when those values differ, and custom field changes through a
 * CustomFieldValues object kept for the participant's life. User, pool group and
 * whyNotAllowedToPoke are replaced without a listener call. Either of user and poolGroup may be
 * null, and toString falls back accordingly.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A participant entry of a review: a user, or a review pool slot of a group, in one role of the
 * review's template, with the participant's custom field values.
 */
public class DMReviewParticipant implements IReviewParticipant {
    private final CopyOnWriteArrayList<IReviewParticipantListener> listeners = new CopyOnWriteArrayList<IReviewParticipantListener>();
    /**
     * Final and updated in place, so per-field listeners added here stay attached across updates.
     */
    private final CustomFieldValues customFieldValues;
    private DMUser user;
    private DMGroup poolGroup;
    /**
     * May be null; update and toString both allow for that.
     */
    private IRole role;
    private AssignmentState state;
    private SignatureStatus signatureStatus;
    private String whyNotAllowedToPoke;

    private DMReviewParticipant(JsonObject json, DMReviewSummary reviewSummary) throws ParseException {
        user = DMUser.fromJson(JsonValues.object(json, "user"));
        poolGroup = DMGroup.fromJson(JsonValues.object(json, "poolGroup"));
        // The JSON's "role" string is the key passed to the summary's findRole.
        role = reviewSummary.findRole(JsonValues.string(json, "role"));
        // NEW and UNSIGNED are the fallbacks passed for state and signature status.
        state = JsonValues.enumValue(json, "state", AssignmentState.class, AssignmentState.NEW);
        signatureStatus = JsonValues.enumValue(json, "signatureStatus", SignatureStatus.class, SignatureStatus.UNSIGNED);
        whyNotAllowedToPoke = JsonValues.string(json, "whyNotAllowedToPoke");
        customFieldValues = new CustomFieldValues(this, JsonValues.customFieldValues(json));
    }

    /**
     * @return the participant of a JSON participant object; its role is the summary template's
     */
    static DMReviewParticipant fromJson(JsonObject json, DMReviewSummary reviewSummary) throws ParseException {
        return new DMReviewParticipant(json, reviewSummary);
    }

    /**
     * Takes the values of the JSON. The role is the summary template's role of that system name;
     * roleChanged is reported only when the system name changes.
     */
    void update(JsonObject json, DMReviewSummary reviewSummary, ModelChanges changes) throws ParseException {
        user = DMUser.fromJson(JsonValues.object(json, "user"));
        poolGroup = DMGroup.fromJson(JsonValues.object(json, "poolGroup"));
        final IRole newRole = reviewSummary.findRole(JsonValues.string(json, "role"));
        // Four cases: null to null is no change; a role to null, or null to a role, is a change;
        // two roles are compared by system name. For example, a new role object whose system name
        // equals the old one's is no change, so no call is recorded.
        boolean roleChanged = newRole == null ? role != null
                : role == null || !Objects.equals(newRole.getSystemName(), role.getSystemName());
        // Stored even when roleChanged is false, so the field always holds the role object the
        // summary returned this time.
        role = newRole;
        if (roleChanged) {
            changes.record(listeners, listener -> listener.roleChanged(this, newRole));
        }
        final AssignmentState newState = JsonValues.enumValue(json, "state", AssignmentState.class, AssignmentState.NEW);
        // Enum constants are single instances, so != compares them fully; the same holds for the
        // signature status below.
        if (newState != state) {
            state = newState;
            changes.record(listeners, listener -> listener.stateChanged(this, newState));
        }
        final SignatureStatus newStatus = JsonValues.enumValue(json, "signatureStatus", SignatureStatus.class,
                SignatureStatus.UNSIGNED);
        if (newStatus != signatureStatus) {
            signatureStatus = newStatus;
            changes.record(listeners, listener -> listener.signatureStatusChanged(this, newStatus));
        }
        whyNotAllowedToPoke = JsonValues.string(json, "whyNotAllowedToPoke");
        // Custom field changes go into the same ModelChanges, so they fire together with the calls
        // above.
        customFieldValues.update(JsonValues.customFieldValues(json), changes);
    }

    public IUser getUser() {
        return user;
    }

    public IGroup getPoolGroup() {
        return poolGroup;
    }

    public IRole getRole() {
        return role;
    }

    public AssignmentState getState() {
        return state;
    }

    public SignatureStatus getSignatureStatus() {
        return signatureStatus;
    }

    public String getWhyNotAllowedToPoke() {
        return whyNotAllowedToPoke;
    }

    public HashSet<String> getCustomFieldValue(ICustomField customField) {
        return customFieldValues.get(customField);
    }

    public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        customFieldValues.addListener(customField, listener);
    }

    public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        customFieldValues.removeListener(customField, listener);
    }

    public void addParticipantListener(IReviewParticipantListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeParticipantListener(IReviewParticipantListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        // Prefers the user's display name, then the pool group's title, then "?", and appends " as
        // " with the role name when there is a role. For example, a pool slot of a group titled
        // "QA" with no role gives "QA".
        return (user != null ? user.getDisplayName() : poolGroup != null ? poolGroup.getTitle() : "?")
                + (role != null ? " as " + role.getName() : "");
    }
}
