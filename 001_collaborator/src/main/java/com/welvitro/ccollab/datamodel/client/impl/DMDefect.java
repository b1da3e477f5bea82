/*
 * Holds one review defect read from a JSON Defect object. Its id, creator and creation date are
 * fixed, while its text, state, assignee, external name and four permission reasons can change.
 * fromJson builds the defect once, and later server data arrives through update. That method
 * compares each mutable field with its new value and, for each one that differs, assigns it and
 * records a callback to the defect listeners in the shared ModelChanges. Custom field values live
 * in a separate CustomFieldValues object, which update hands the same ModelChanges, and whose
 * listeners are registered per field.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A defect of a review, with its state, assignee, custom field values and what the current user
 * may do with it.
 */
public class DMDefect implements IDefect {
    /**
     * Copy-on-write list, so iteration works on a snapshot, and adding or removing listeners
     * during a notification does not disturb it. addIfAbsent keeps each listener at most once.
     */
    private final CopyOnWriteArrayList<IDefectListener> listeners = new CopyOnWriteArrayList<IDefectListener>();
    private final CustomFieldValues customFieldValues;
    private final Integer id;
    private final DMUser creator;
    private final Date creationDate;
    private String text;
    private DefectState state;
    private String externalName;
    private DMUser assignee;
    private String whyNotAllowedToModify;
    private String whyNotAllowedToDelete;
    private String whyNotAllowedToFix;
    private String whyNotAllowedToReject;

    /**
     * Reads every field from the JSON, using OPEN as the fallback passed to enumValue for the
     * state. The custom field values are built last, with this defect passed in.
     */
    private DMDefect(JsonObject json) throws ParseException {
        id = JsonValues.integerOrNull(json, "id");
        creator = DMUser.fromJson(JsonValues.object(json, "creator"));
        creationDate = JsonValues.date(json, "creationDate");
        text = JsonValues.string(json, "text");
        state = JsonValues.enumValue(json, "state", DefectState.class, DefectState.OPEN);
        externalName = JsonValues.string(json, "externalName");
        assignee = DMUser.fromJson(JsonValues.object(json, "assignee"));
        whyNotAllowedToModify = JsonValues.string(json, "whyNotAllowedToModify");
        whyNotAllowedToDelete = JsonValues.string(json, "whyNotAllowedToDelete");
        whyNotAllowedToFix = JsonValues.string(json, "whyNotAllowedToFix");
        whyNotAllowedToReject = JsonValues.string(json, "whyNotAllowedToReject");
        customFieldValues = new CustomFieldValues(this, JsonValues.customFieldValues(json));
    }

    /**
     * @return the defect of a JSON Defect object
     */
    static DMDefect fromJson(JsonObject json) throws ParseException {
        return new DMDefect(json);
    }

    /**
     * Takes the values of the JSON, reporting each change by its callback.
     */
    void update(JsonObject json, ModelChanges changes) throws ParseException {
        // Each field below follows the same pattern. Objects.equals compares old and new values so
        // that null on either side is handled. The field is assigned before the callback is
        // recorded, so the defect already shows the new value whenever the callback runs. The
        // callback captures the new value rather than the field, so a later update cannot change
        // what it reports.
        final String newText = JsonValues.string(json, "text");
        if (!Objects.equals(newText, text)) {
            text = newText;
            changes.record(listeners, listener -> listener.textChanged(this, newText));
        }
        // Uses the same OPEN fallback as the constructor so both paths read the state alike; enum
        // values are compared by identity.
        final DefectState newState = JsonValues.enumValue(json, "state", DefectState.class, DefectState.OPEN);
        if (newState != state) {
            state = newState;
            changes.record(listeners, listener -> listener.stateChanged(this, newState));
        }
        // A new DMUser is built on each update, so whether a change is reported rests on DMUser's
        // equals rather than on object identity.
        final DMUser newAssignee = DMUser.fromJson(JsonValues.object(json, "assignee"));
        if (!Objects.equals(newAssignee, assignee)) {
            assignee = newAssignee;
            changes.record(listeners, listener -> listener.assigneeChanged(this, newAssignee));
        }
        final String newExternalName = JsonValues.string(json, "externalName");
        if (!Objects.equals(newExternalName, externalName)) {
            externalName = newExternalName;
            changes.record(listeners, listener -> listener.externalNameChanged(this, newExternalName));
        }
        // The four permission reasons are compared and reported one by one, each with its own
        // callback. A change between null and a text is reported like any other change.
        final String newWhyNotFix = JsonValues.string(json, "whyNotAllowedToFix");
        if (!Objects.equals(newWhyNotFix, whyNotAllowedToFix)) {
            whyNotAllowedToFix = newWhyNotFix;
            changes.record(listeners, listener -> listener.whyNotAllowedToFixChanged(this, newWhyNotFix));
        }
        final String newWhyNotReject = JsonValues.string(json, "whyNotAllowedToReject");
        if (!Objects.equals(newWhyNotReject, whyNotAllowedToReject)) {
            whyNotAllowedToReject = newWhyNotReject;
            changes.record(listeners, listener -> listener.whyNotAllowedToRejectChanged(this, newWhyNotReject));
        }
        final String newWhyNotDelete = JsonValues.string(json, "whyNotAllowedToDelete");
        if (!Objects.equals(newWhyNotDelete, whyNotAllowedToDelete)) {
            whyNotAllowedToDelete = newWhyNotDelete;
            changes.record(listeners, listener -> listener.whyNotAllowedToDeleteChanged(this, newWhyNotDelete));
        }
        final String newWhyNotModify = JsonValues.string(json, "whyNotAllowedToModify");
        if (!Objects.equals(newWhyNotModify, whyNotAllowedToModify)) {
            whyNotAllowedToModify = newWhyNotModify;
            changes.record(listeners, listener -> listener.whyNotAllowedToModifyChanged(this, newWhyNotModify));
        }
        // Custom field values are updated last through the same ModelChanges, so their callbacks
        // are recorded after those of the fields above.
        customFieldValues.update(JsonValues.customFieldValues(json), changes);
    }

    public Integer getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public DefectState getState() {
        return state;
    }

    public IUser getCreator() {
        return creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @return the defect's name in the external tracker, or null
     */
    public String getExternalName() {
        return externalName;
    }

    /**
     * @return who is to fix the defect, or null if nobody is assigned
     */
    public DMUser getAssignee() {
        return assignee;
    }

    public String getWhyNotAllowedToModify() {
        return whyNotAllowedToModify;
    }

    public String getWhyNotAllowedToDelete() {
        return whyNotAllowedToDelete;
    }

    /**
     * @return why the current user may not mark the defect fixed, or null if they may
     */
    public String getWhyNotAllowedToFix() {
        return whyNotAllowedToFix;
    }

    /**
     * @return why the current user may not reject the defect, or null if they may
     */
    public String getWhyNotAllowedToReject() {
        return whyNotAllowedToReject;
    }

    public HashSet<String> getCustomFieldValue(ICustomField customField) {
        return customFieldValues.get(customField);
    }

    /**
     * Custom field listeners are kept per field in CustomFieldValues, apart from the defect
     * listeners.
     */
    public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        customFieldValues.addListener(customField, listener);
    }

    public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        customFieldValues.removeListener(customField, listener);
    }

    public void addDefectListener(IDefectListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeDefectListener(IDefectListener listener) {
        // Removes the first equal listener; a listener that is not present is ignored.
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        // Shows only the defect text, leaving out the id and state.
        return text;
    }
}
