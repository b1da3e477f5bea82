/*
 * Holds a review's general values read from the summary's "generalInfo" JSON object. It is built
 * by fromJson, and each later object goes through update, which takes the new values and, for the
 * values listeners hear about, records a listener call into the caller's ModelChanges only when
 * the value differs. The caller fires those calls. Custom field values live in a CustomFieldValues
 * object that is kept for the model's whole life, so per-field listeners stay attached across
 * updates. Getters read the fields as they are after the last update.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The general information of a review (title, dates, group, template, review custom field values)
 * and what the current user may do with the review as a whole.
 */
public class DMReviewGeneralInfo implements IReviewGeneralInfo {
    /**
     * Copy-on-write list, so adding or removing a listener does not disturb an iteration already
     * under way; addIfAbsent keeps each listener in it once.
     */
    private final CopyOnWriteArrayList<IReviewGeneralInfoListener> listeners = new CopyOnWriteArrayList<IReviewGeneralInfoListener>();
    private final DMReviewSummary reviewSummary;
    /**
     * Final and updated in place rather than rebuilt, so listeners added through
     * addCustomFieldListener keep getting calls after an update.
     */
    private final CustomFieldValues customFieldValues;
    private String title;
    private Date creationDate;
    private Date completionDate;
    private DMGroup group;
    private DMReviewTemplate reviewTemplate;
    private ReviewAccess reviewAccess;
    /**
     * Each whyNot string holds the reason the current user may not do that action;
     * getWhyNotAllowedToModify documents null as meaning the user may.
     */
    private String whyNotAllowedToModify;
    private String whyNotAllowedToModifyGeneralInfo;
    private String whyNotAllowedToModifyParticipants;
    private String whyNotAllowedToAddReviewPoolParticipant;
    private String whyNotAllowedToCancel;
    private String whyNotAllowedToReject;
    private String whyNotAllowedToReopen;

    private DMReviewGeneralInfo(DMReviewSummary reviewSummary, JsonObject json) throws ParseException {
        this.reviewSummary = reviewSummary;
        title = JsonValues.string(json, "title");
        creationDate = JsonValues.date(json, "creationDate");
        completionDate = JsonValues.date(json, "completionDate");
        group = DMGroup.fromJson(JsonValues.object(json, "group"));
        reviewTemplate = DMReviewTemplate.fromJson(JsonValues.object(json, "reviewTemplate"));
        // ANYONE is passed as the fallback access.
        reviewAccess = JsonValues.enumValue(json, "reviewAccess", ReviewAccess.class, ReviewAccess.ANYONE);
        customFieldValues = new CustomFieldValues(this, JsonValues.customFieldValues(json));
        whyNotAllowedToModify = JsonValues.string(json, "whyNotAllowedToModify");
        whyNotAllowedToModifyGeneralInfo = JsonValues.string(json, "whyNotAllowedToModifyGeneralInfo");
        whyNotAllowedToModifyParticipants = JsonValues.string(json, "whyNotAllowedToModifyParticipants");
        whyNotAllowedToAddReviewPoolParticipant = JsonValues.string(json, "whyNotAllowedToAddReviewPoolParticipant");
        whyNotAllowedToCancel = JsonValues.string(json, "whyNotAllowedToCancel");
        whyNotAllowedToReject = JsonValues.string(json, "whyNotAllowedToReject");
        whyNotAllowedToReopen = JsonValues.string(json, "whyNotAllowedToReopen");
    }

    /**
     * @return the general information of the summary's JSON "generalInfo" object
     */
    static DMReviewGeneralInfo fromJson(JsonObject json, DMReviewSummary reviewSummary) throws ParseException {
        return new DMReviewGeneralInfo(reviewSummary, json);
    }

    /**
     * Takes the values of the JSON. A template is replaced only when its JSON changed.
     */
    void update(JsonObject json, ModelChanges changes) throws ParseException {
        // Objects.equals lets null stand on either side, so a title going from a value to null is
        // reported too.
        final String newTitle = JsonValues.string(json, "title");
        if (!Objects.equals(newTitle, title)) {
            title = newTitle;
            changes.record(listeners, listener -> listener.titleChanged(this, newTitle));
        }
        // The creation date is taken as sent, with no listener call.
        creationDate = JsonValues.date(json, "creationDate");
        final Date newCompletionDate = JsonValues.date(json, "completionDate");
        if (!Objects.equals(newCompletionDate, completionDate)) {
            completionDate = newCompletionDate;
            changes.record(listeners, listener -> listener.completionDateChanged(this, newCompletionDate));
        }
        // A new group replaces the old one when they are not equal, or when they are equal but the
        // titles differ, so getGroup shows a renamed group's new title. The title clause is
        // reached only after equals returned true, so the old group is not null there. No listener
        // hears of a group change.
        DMGroup newGroup = DMGroup.fromJson(JsonValues.object(json, "group"));
        if (!Objects.equals(newGroup, group) || newGroup != null && !Objects.equals(newGroup.getTitle(), group.getTitle())) {
            group = newGroup;
        }
        // The current template is kept while isFrom reports it was built from this JSON, so its
        // identity survives updates; otherwise a new template is built and reviewTemplateChanged
        // is recorded with it.
        JsonObject templateJson = JsonValues.object(json, "reviewTemplate");
        if (!reviewTemplate.isFrom(templateJson)) {
            final DMReviewTemplate newTemplate = DMReviewTemplate.fromJson(templateJson);
            reviewTemplate = newTemplate;
            changes.record(listeners, listener -> listener.reviewTemplateChanged(this, newTemplate));
        }
        // Access, like the creation date, changes without a listener call.
        reviewAccess = JsonValues.enumValue(json, "reviewAccess", ReviewAccess.class, ReviewAccess.ANYONE);
        // Custom field changes are recorded into the same ModelChanges, so they fire together with
        // the calls recorded here.
        customFieldValues.update(JsonValues.customFieldValues(json), changes);

        // Unlike the other reasons, this one has no listener method and is replaced silently.
        whyNotAllowedToAddReviewPoolParticipant = JsonValues.string(json, "whyNotAllowedToAddReviewPoolParticipant");
        // Each reason goes through reason(), which returns the new value to store and records the
        // given listener method when it differs. For example, "x" followed by null records
        // whyNotAllowedToModifyChanged(listener, this, null).
        whyNotAllowedToModify = reason(json, "whyNotAllowedToModify", whyNotAllowedToModify, changes,
                IReviewGeneralInfoListener::whyNotAllowedToModifyChanged);
        whyNotAllowedToModifyGeneralInfo = reason(json, "whyNotAllowedToModifyGeneralInfo", whyNotAllowedToModifyGeneralInfo,
                changes, IReviewGeneralInfoListener::whyNotAllowedToModifyGeneralInfoChanged);
        whyNotAllowedToModifyParticipants = reason(json, "whyNotAllowedToModifyParticipants", whyNotAllowedToModifyParticipants,
                changes, IReviewGeneralInfoListener::whyNotAllowedToModifyParticipantsChanged);
        whyNotAllowedToCancel = reason(json, "whyNotAllowedToCancel", whyNotAllowedToCancel, changes,
                IReviewGeneralInfoListener::whyNotAllowedToCancelChanged);
        whyNotAllowedToReject = reason(json, "whyNotAllowedToReject", whyNotAllowedToReject, changes,
                IReviewGeneralInfoListener::whyNotAllowedToRejectChanged);
        whyNotAllowedToReopen = reason(json, "whyNotAllowedToReopen", whyNotAllowedToReopen, changes,
                IReviewGeneralInfoListener::whyNotAllowedToReopenChanged);
    }

    /** A listener method that takes a reason. */
    private interface ReasonCallback {
        /**
         * Listener methods such as IReviewGeneralInfoListener::whyNotAllowedToModifyChanged fit
         * this shape because the listener is the first parameter. That lets one helper report any
         * of the reasons.
         */
        void changed(IReviewGeneralInfoListener listener, IReviewGeneralInfo generalInfo, String reason);
    }

    /**
     * @return the new value of a reason member, recording the callback when it differs from the
     *         old one
     */
    private String reason(JsonObject json, String member, String oldValue, ModelChanges changes, final ReasonCallback callback) {
        // Made final so the lambda below can capture the value it reports.
        final String newValue = JsonValues.string(json, member);
        if (!Objects.equals(newValue, oldValue)) {
            changes.record(listeners, listener -> callback.changed(listener, this, newValue));
        }
        return newValue;
    }

    public IReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    public String getTitle() {
        return title;
    }

    public DMReviewTemplate getReviewTemplate() {
        return reviewTemplate;
    }

    public IGroup getGroup() {
        return group;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public ReviewAccess getReviewAccess() {
        return reviewAccess;
    }

    /**
     * @return why the current user may not change the review's custom fields, or null if they may
     */
    public String getWhyNotAllowedToModify() {
        return whyNotAllowedToModify;
    }

    public String getWhyNotAllowedToModifyGeneralInfo() {
        return whyNotAllowedToModifyGeneralInfo;
    }

    public String getWhyNotAllowedToModifyParticipants() {
        return whyNotAllowedToModifyParticipants;
    }

    public String getWhyNotAllowedToAddReviewPoolParticipant() {
        return whyNotAllowedToAddReviewPoolParticipant;
    }

    public String getWhyNotAllowedToCancel() {
        return whyNotAllowedToCancel;
    }

    public String getWhyNotAllowedToReject() {
        return whyNotAllowedToReject;
    }

    public String getWhyNotAllowedToReopen() {
        return whyNotAllowedToReopen;
    }

    /**
     * Returns what CustomFieldValues holds for that field.
     */
    public HashSet<String> getCustomFieldValue(ICustomField customField) {
        return customFieldValues.get(customField);
    }

    public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        customFieldValues.addListener(customField, listener);
    }

    public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        customFieldValues.removeListener(customField, listener);
    }

    public void addReviewGeneralInfoListener(IReviewGeneralInfoListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeReviewGeneralInfoListener(IReviewGeneralInfoListener listener) {
        listeners.remove(listener);
    }
}
