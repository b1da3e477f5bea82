/*
 * Holds the materials one SCM source contributes to a review summary: an id fixed at construction,
 * a display name, a default consolidation method and an unmodifiable list of changelists. fromJson
 * builds it once, and later server answers refresh it in place through update, which merges the
 * fresh changelist JSON into the existing changelist objects by name, so matched changelists are
 * updated rather than replaced. Additions and deletions are not sent to listeners directly; they
 * are recorded into the shared ModelChanges and delivered only when its fire runs.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The materials a review holds from one SCM source, as changelists, which keep their identity
 * across updates, matched by name.
 */
public class DMScmMaterials implements IScmMaterials {
    /**
     * Copy-on-write, so a recorded notification iterating this list at fire time is not disturbed
     * by listeners being added or removed during delivery.
     */
    private final CopyOnWriteArrayList<IScmMaterialsListener> listeners = new CopyOnWriteArrayList<IScmMaterialsListener>();
    private final DMReviewSummary reviewSummary;
    private final String id;
    private String displayName;
    private ScmConsolidationMethod defaultConsolidationMethod;
    private List<DMReviewSummaryChangelist> changelists;

    private DMScmMaterials(DMReviewSummary reviewSummary, JsonObject json) throws ParseException {
        this.reviewSummary = reviewSummary;
        id = JsonValues.string(json, "id");
        displayName = JsonValues.string(json, "displayName");
        // An absent or null member falls back to SEPARATE; a name that matches no constant throws
        // ParseException.
        defaultConsolidationMethod = JsonValues.enumValue(json, "defaultConsolidationMethod", ScmConsolidationMethod.class,
                ScmConsolidationMethod.SEPARATE);
        // Each changelist is built with this object as its parent, before the changelists field
        // has been assigned.
        changelists = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "changelists"),
                item -> DMReviewSummaryChangelist.fromJson(item, this)));
    }

    /**
     * @return the materials of a JSON ScmMaterials object
     */
    static DMScmMaterials fromJson(JsonObject json, DMReviewSummary reviewSummary) throws ParseException {
        return new DMScmMaterials(reviewSummary, json);
    }

    /**
     * Takes the values of the JSON, reporting the changelists added and deleted.
     */
    void update(JsonObject json, ModelChanges changes) throws ParseException {
        // The id is read only at construction; an update changes the name, the method and the
        // changelists.
        displayName = JsonValues.string(json, "displayName");
        defaultConsolidationMethod = JsonValues.enumValue(json, "defaultConsolidationMethod", ScmConsolidationMethod.class,
                ScmConsolidationMethod.SEPARATE);
        final ArrayList<DMReviewSummaryChangelist> added = new ArrayList<DMReviewSummaryChangelist>();
        final ArrayList<DMReviewSummaryChangelist> deleted = new ArrayList<DMReviewSummaryChangelist>();
        // Pairs existing changelists by getName with JSON items by their "name" member. Current
        // [a, b] and JSON [b, c] update b, build c into added, put a into deleted and give [b, c].
        changelists = Collections.unmodifiableList(ModelChanges.merge(changelists, JsonValues.objects(json, "changelists"),
                DMReviewSummaryChangelist::getName, item -> JsonValues.string(item, "name"),
                item -> DMReviewSummaryChangelist.fromJson(item, this), (changelist, item) -> changelist.update(item, changes),
                added, deleted));
        // Events are recorded only when something changed, and they run at changes.fire, after the
        // whole model holds its new values.
        if (!added.isEmpty()) {
            changes.record(listeners, listener -> listener.changelistsAdded(this, added));
        }
        if (!deleted.isEmpty()) {
            changes.record(listeners, listener -> listener.changelistsDeleted(this, deleted));
        }
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DMReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    /**
     * Returns the unmodifiable list itself; update replaces it wholesale, so a caller holding an
     * earlier result keeps the old list.
     */
    public Collection<? extends IReviewSummaryChangelist> getChangelists() {
        return changelists;
    }

    public ScmConsolidationMethod getDefaultConsolidationMethod() {
        return defaultConsolidationMethod;
    }

    public void addMaterialsListener(IScmMaterialsListener listener) {
        // addIfAbsent means registering the same listener twice still notifies it once.
        listeners.addIfAbsent(listener);
    }

    public void removeMaterialsListener(IScmMaterialsListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
