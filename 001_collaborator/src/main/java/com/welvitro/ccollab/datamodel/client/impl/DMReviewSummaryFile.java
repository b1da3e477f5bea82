/*
 * Models one file of a changelist and the summaries of the conversations on it. The path is final
 * and never changes after construction, so it can serve as the key by which the changelist matches
 * this file across updates. update refreshes the change type, file source and version id without a
 * notification, and merges the conversations by locator, recording only the added ones.
 * getReviewSummary walks up through the changelist and its materials to the summary.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A file of a changelist of the review materials, with the id of its newest version and the
 * summaries of its conversations, which keep their identity across updates, matched by locator.
 */
public class DMReviewSummaryFile implements IReviewSummaryFile {
    private final CopyOnWriteArrayList<IReviewSummaryFileListener> listeners = new CopyOnWriteArrayList<IReviewSummaryFileListener>();
    private final DMReviewSummaryChangelist changelist;
    private final String path;
    private ChangeType changeType;
    private FileSource fileSource;
    private Integer versionId;
    private List<DMConversationSummary> conversations;

    private DMReviewSummaryFile(DMReviewSummaryChangelist changelist, JsonObject json) throws ParseException {
        this.changelist = changelist;
        path = JsonValues.string(json, "path");
        // The fallbacks are UNKNOWN for the change type and FILE for the file source below. update
        // uses the same ones, so a value that disappears from the JSON resets to its fallback.
        changeType = JsonValues.enumValue(json, "changeType", ChangeType.class, ChangeType.UNKNOWN);
        fileSource = JsonValues.enumValue(json, "fileSource", FileSource.class, FileSource.FILE);
        versionId = JsonValues.integerOrNull(json, "versionId");
        // Each conversation summary gets this file as its parent.
        conversations = Collections.unmodifiableList(ModelChanges.buildAll(JsonValues.objects(json, "conversations"),
                item -> DMConversationSummary.fromJson(item, this)));
    }

    /**
     * @return the file of a JSON ReviewSummaryFile object
     */
    static DMReviewSummaryFile fromJson(JsonObject json, DMReviewSummaryChangelist changelist) throws ParseException {
        return new DMReviewSummaryFile(changelist, json);
    }

    /**
     * Takes the values of the JSON; new conversations are reported by conversationsAdded, those
     * that are gone are dropped without a report.
     */
    void update(JsonObject json, ModelChanges changes) throws ParseException {
        changeType = JsonValues.enumValue(json, "changeType", ChangeType.class, ChangeType.UNKNOWN);
        fileSource = JsonValues.enumValue(json, "fileSource", FileSource.class, FileSource.FILE);
        versionId = JsonValues.integerOrNull(json, "versionId");
        final ArrayList<DMConversationSummary> added = new ArrayList<DMConversationSummary>();
        // Matched by locator: getLocator of each existing summary against locatorOf of each JSON
        // item. The deleted list passed here is never read, which is why vanished conversations go
        // unreported.
        conversations = Collections.unmodifiableList(ModelChanges.merge(conversations, JsonValues.objects(json, "conversations"),
                DMConversationSummary::getLocator, DMConversationSummary::locatorOf,
                item -> DMConversationSummary.fromJson(item, this), (conversation, item) -> conversation.update(item, changes),
                added, new ArrayList<DMConversationSummary>()));
        if (!added.isEmpty()) {
            changes.record(listeners, listener -> listener.conversationsAdded(this, added));
        }
    }

    /**
     * Goes three steps up: the changelist, then its materials, then the summary that holds them.
     */
    DMReviewSummary getReviewSummary() {
        return changelist.getScmMaterials().getReviewSummary();
    }

    public DMReviewSummaryChangelist getChangelist() {
        return changelist;
    }

    public String getPath() {
        return path;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public FileSource getFileSource() {
        return fileSource;
    }

    /**
     * @return the id of the file's newest version, which opens the file; null if unknown
     */
    public Integer getVersionId() {
        return versionId;
    }

    public Collection<? extends IConversationSummary> getConversations() {
        return conversations;
    }

    public void addFileListener(IReviewSummaryFileListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeFileListener(IReviewSummaryFileListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return path;
    }
}
