/*
 * Mirrors one checklist item that belongs to a review summary. fromJson builds it from the
 * server's JSON, and later update calls re-read the same kind of JSON, compare it with the held
 * values and hand the listener callbacks to the given ModelChanges. The custom field values are
 * delegated to a CustomFieldValues that holds this item and receives the same ModelChanges, so
 * field listeners are registered through this item but served by that object.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One item of a review checklist: ticked or not, by whom and when, with its custom field values.
 */
public class DMChecklistItem implements IChecklistItem {
    /**
     * A copy-on-write list lets listeners be added or removed while a recorded callback walks the
     * list.
     */
    private final CopyOnWriteArrayList<IChecklistItemListener> listeners = new CopyOnWriteArrayList<IChecklistItemListener>();
    private final CustomFieldValues customFieldValues;
    private final DMReviewSummary reviewSummary;
    /**
     * Read once with integerOrNull and never updated; update does not re-read the id.
     */
    private final Integer id;
    private String name;
    private boolean status;
    private DMUser user;
    private Date timestamp;

    private DMChecklistItem(DMReviewSummary reviewSummary, JsonObject json) throws ParseException {
        this.reviewSummary = reviewSummary;
        id = JsonValues.integerOrNull(json, "id");
        name = JsonValues.string(json, "name");
        status = JsonValues.bool(json, "status");
        user = DMUser.fromJson(JsonValues.object(json, "user"));
        timestamp = JsonValues.date(json, "timestamp");
        customFieldValues = new CustomFieldValues(this, JsonValues.customFieldValues(json));
    }

    /**
     * @return the item of a JSON checklist item object
     */
    static DMChecklistItem fromJson(JsonObject json, DMReviewSummary reviewSummary) throws ParseException {
        return new DMChecklistItem(reviewSummary, json);
    }

    /**
     * Takes the values of the JSON; a change of status, user or time is reported once by
     * checklistItemStatusChanged.
     */
    void update(JsonObject json, ModelChanges changes) throws ParseException {
        name = JsonValues.string(json, "name");
        final boolean newStatus = JsonValues.bool(json, "status");
        final DMUser newUser = DMUser.fromJson(JsonValues.object(json, "user"));
        final Date newTimestamp = JsonValues.date(json, "timestamp");
        // Objects.equals allows a null user or timestamp on either side, and users are compared by
        // DMUser.equals. A change to any one of the three produces a single callback that carries
        // all three new values.
        if (newStatus != status || !Objects.equals(newUser, user) || !Objects.equals(newTimestamp, timestamp)) {
            status = newStatus;
            user = newUser;
            timestamp = newTimestamp;
            // The lambda captures the new local values rather than the fields, so the callback
            // reports this update's values even if a later update has changed the fields before it
            // runs.
            changes.record(listeners, listener -> listener.checklistItemStatusChanged(this, newStatus, newUser, newTimestamp));
        }
        // The custom fields are merged after the status, so their changes are recorded after any
        // status change from this update.
        customFieldValues.update(JsonValues.customFieldValues(json), changes);
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public IReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    public boolean getStatus() {
        return status;
    }

    public IUser getUser() {
        return user;
    }

    public Date getTimestamp() {
        return timestamp;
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

    public void addChecklistItemListener(IChecklistItemListener listener) {
        // addIfAbsent keeps a listener that is registered twice from receiving each callback
        // twice.
        listeners.addIfAbsent(listener);
    }

    public void removeChecklistItemListener(IChecklistItemListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return name;
    }
}
