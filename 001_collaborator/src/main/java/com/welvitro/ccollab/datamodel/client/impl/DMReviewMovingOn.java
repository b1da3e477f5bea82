/*
 * Keeps a review's workflow phase and the name its template gives the author role. fromJson builds
 * it, and update takes later values, recording calls into the caller's ModelChanges for the
 * listeners. A changed phase records phaseChanged; every update, changed or not, also records
 * reviewUpdated.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;

import java.text.ParseException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The review's phase in its workflow, and what its template calls the author role.
 */
public class DMReviewMovingOn implements IReviewMovingOn {
    /**
     * addIfAbsent keeps each listener in this copy-on-write list once.
     */
    private final CopyOnWriteArrayList<IReviewMovingOnListener> listeners = new CopyOnWriteArrayList<IReviewMovingOnListener>();
    private Phase phase;
    private String authorRoleName;
    private final IReviewSummary reviewSummary;

    public DMReviewMovingOn(Phase phase, String authorRoleName, IReviewSummary reviewSummary) {
        this.phase = phase;
        this.authorRoleName = authorRoleName;
        this.reviewSummary = reviewSummary;
    }

    /**
     * @return the moving-on part of a JSON object {"phase", "authorRoleName"}
     */
    public static DMReviewMovingOn fromJson(JsonObject json, IReviewSummary reviewSummary) throws ParseException {
        // PLANNING is the fallback phase passed when reading the JSON.
        return new DMReviewMovingOn(JsonValues.enumValue(json, "phase", Phase.class, Phase.PLANNING),
                JsonValues.string(json, "authorRoleName"), reviewSummary);
    }

    /**
     * Takes the values of the JSON; a new phase is reported by phaseChanged, and every update by
     * reviewUpdated.
     */
    void update(JsonObject json, ModelChanges changes) throws ParseException {
        final Phase newPhase = JsonValues.enumValue(json, "phase", Phase.class, Phase.PLANNING);
        // A new author role name is stored without a call of its own; listeners see it only
        // through reviewUpdated.
        authorRoleName = JsonValues.string(json, "authorRoleName");
        // Enum constants are single instances, so != is a full comparison here.
        if (newPhase != phase) {
            phase = newPhase;
            changes.record(listeners, listener -> listener.phaseChanged(this, newPhase));
        }
        // Recorded after any phaseChanged and even when nothing changed, so listeners learn of
        // every update.
        changes.record(listeners, listener -> listener.reviewUpdated(this));
    }

    public Phase getPhase() {
        return phase;
    }

    public String getAuthorRoleName() {
        return authorRoleName;
    }

    public IReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    public void addMovingOnListener(IReviewMovingOnListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeMovingOnListener(IReviewMovingOnListener listener) {
        listeners.remove(listener);
    }
}
