/*
 * Holds a review's link to one item of a remote system, read from JSON together with the review
 * summary it belongs to. The id and owning summary are fixed. update refreshes the title, url,
 * remote system and status, but records a listener callback in ModelChanges only when the status
 * differs, so a title, url or system change is taken silently.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IRemoteSystemItemListener;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A review's link to an item of a remote system, such as an issue of a tracker.
 */
public class DMRemoteSystemItem implements IRemoteSystemItem {
    /**
     * Copy-on-write, so addIfAbsent holds each listener once, and changes to the list during a
     * notification do not disturb it.
     */
    private final CopyOnWriteArrayList<IRemoteSystemItemListener> listeners = new CopyOnWriteArrayList<IRemoteSystemItemListener>();
    private final DMReviewSummary reviewSummary;
    private final Integer id;
    private String title;
    private String url;
    private String status;
    private DMRemoteSystem remoteSystem;

    private DMRemoteSystemItem(DMReviewSummary reviewSummary, JsonObject json) {
        this.reviewSummary = reviewSummary;
        id = JsonValues.integerOrNull(json, "id");
        title = JsonValues.string(json, "title");
        url = JsonValues.string(json, "url");
        status = JsonValues.string(json, "status");
        remoteSystem = DMRemoteSystem.fromJson(JsonValues.object(json, "remoteSystem"));
    }

    /**
     * @return the link of a JSON object {"id", "title", "url", "status", "remoteSystem"}
     */
    static DMRemoteSystemItem fromJson(JsonObject json, DMReviewSummary reviewSummary) {
        return new DMRemoteSystemItem(reviewSummary, json);
    }

    /**
     * Takes the values of the JSON, reporting a status change.
     */
    void update(JsonObject json, ModelChanges changes) {
        // These are assigned without comparison, so listeners never learn of such changes. A new
        // DMRemoteSystem is built each time, and it equals the old one when their ids match.
        title = JsonValues.string(json, "title");
        url = JsonValues.string(json, "url");
        remoteSystem = DMRemoteSystem.fromJson(JsonValues.object(json, "remoteSystem"));
        // Only the status is compared. For example, "Open" changing to "Closed" records one
        // remoteSystemItemStatusChanged call carrying "Closed", and null on either side is handled
        // by Objects.equals.
        final String newStatus = JsonValues.string(json, "status");
        if (!Objects.equals(newStatus, status)) {
            status = newStatus;
            changes.record(listeners, listener -> listener.remoteSystemItemStatusChanged(this, newStatus));
        }
    }

    public Integer getId() {
        return id;
    }

    public IRemoteSystem getRemoteSystem() {
        return remoteSystem;
    }

    public IReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getStatus() {
        return status;
    }

    public void addRemoteSystemItemListener(IRemoteSystemItemListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeRemoteSystemItemListener(IRemoteSystemItemListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return title;
    }
}
