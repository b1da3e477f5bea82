/*
 * Models one changelist under a DMScmMaterials; it is built from JSON and later updated in place
 * with the JSON of a newer summary. update reports changes of name and description and the files
 * added and deleted through a ModelChanges that the caller fires. Files are merged by path, so
 * each file object and its listeners survive an update. The reference to the materials lets the
 * files reach the review summary.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A changelist of the review's SCM materials, with its files, which keep their identity across
 * updates, matched by path.
 */
public class DMReviewSummaryChangelist implements IReviewSummaryChangelist {
    private final CopyOnWriteArrayList<IReviewSummaryChangelistListener> listeners = new CopyOnWriteArrayList<IReviewSummaryChangelistListener>();
    private final DMScmMaterials scmMaterials;
    private String name;
    private String description;
    private Date date;
    private List<DMReviewSummaryFile> files;

    private DMReviewSummaryChangelist(DMScmMaterials scmMaterials, JsonObject json) throws ParseException {
        this.scmMaterials = scmMaterials;
        name = JsonValues.string(json, "name");
        description = JsonValues.string(json, "description");
        date = JsonValues.date(json, "date");
        // The changelist passes itself, so each file can reach the review summary through it.
        files = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "files"),
                item -> DMReviewSummaryFile.fromJson(item, this)));
    }

    /**
     * @return the changelist of a JSON changelist object {"name", "description", "date", "files"}
     */
    static DMReviewSummaryChangelist fromJson(JsonObject json, DMScmMaterials scmMaterials) throws ParseException {
        return new DMReviewSummaryChangelist(scmMaterials, json);
    }

    /**
     * Takes the values of the JSON, reporting changes of name and description and the files added
     * and deleted.
     */
    void update(JsonObject json, ModelChanges changes) throws ParseException {
        final String newName = JsonValues.string(json, "name");
        if (!Objects.equals(newName, name)) {
            name = newName;
            changes.record(listeners, listener -> listener.nameChanged(this, newName));
        }
        final String newDescription = JsonValues.string(json, "description");
        if (!Objects.equals(newDescription, description)) {
            description = newDescription;
            changes.record(listeners, listener -> listener.descriptionChanged(this, newDescription));
        }
        // The date is replaced without a notification.
        date = JsonValues.date(json, "date");
        final ArrayList<DMReviewSummaryFile> added = new ArrayList<DMReviewSummaryFile>();
        final ArrayList<DMReviewSummaryFile> deleted = new ArrayList<DMReviewSummaryFile>();
        // Files are matched by path: getPath of each existing file against the "path" of each JSON
        // item. Matched files update in place.
        files = Collections.unmodifiableList(ModelChanges.merge(files, JsonValues.objects(json, "files"),
                DMReviewSummaryFile::getPath, item -> JsonValues.string(item, "path"),
                item -> DMReviewSummaryFile.fromJson(item, this), (file, item) -> file.update(item, changes), added, deleted));
        // Unlike in the review summary, additions are recorded here before deletions.
        if (!added.isEmpty()) {
            changes.record(listeners, listener -> listener.filesAdded(this, added));
        }
        if (!deleted.isEmpty()) {
            changes.record(listeners, listener -> listener.filesDeleted(this, deleted));
        }
    }

    public DMScmMaterials getScmMaterials() {
        return scmMaterials;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    public List<? extends IReviewSummaryFile> getFiles() {
        return files;
    }

    public void addChangelistListener(IReviewSummaryChangelistListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeChangelistListener(IReviewSummaryChangelistListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return name;
    }
}
