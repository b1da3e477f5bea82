package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;

import java.text.ParseException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A row of the review's defect log: a defect and where it was found. The defect of a review-level
 * entry is the same object as the one in the review's overall conversation.
 */
public class DMDefectLogEntry implements IDefectLogEntry {
    private final CopyOnWriteArrayList<IDefectLogEntryListener> listeners = new CopyOnWriteArrayList<IDefectLogEntryListener>();
    private DMDefect defect;
    private String filePath;
    private ILocator locator;
    private Integer fileVersionId;

    private DMDefectLogEntry(JsonObject json, DMReviewSummary reviewSummary) throws ParseException {
        // The file path must be read before sharedDefect, which uses a null path to recognise a
        // review-level entry.
        filePath = JsonValues.string(json, "filePath");
        JsonObject defectJson = JsonValues.object(json, "defect");
        // A review-level entry reuses the overall conversation's defect, so both views show one
        // object. Without a match, the entry builds its own defect.
        defect = sharedDefect(defectJson, reviewSummary);
        if (defect == null) {
            defect = DMDefect.fromJson(defectJson);
        }
        locator = JsonValues.locator(JsonValues.object(json, "locator"));
        fileVersionId = JsonValues.integerOrNull(json, "fileVersionId");
    }

    /**
     * @return the entry of a JSON DefectLogEntry object
     */
    static DMDefectLogEntry fromJson(JsonObject json, DMReviewSummary reviewSummary) throws ParseException {
        return new DMDefectLogEntry(json, reviewSummary);
    }

    /**
     * @return the id of the defect of a JSON DefectLogEntry object, which identifies the entry
     */
    static Integer defectIdOf(JsonObject json) {
        // The entry has no id of its own, so the id of its defect is the key that matches entries
        // across updates.
        return JsonValues.integerOrNull(JsonValues.object(json, "defect"), "id");
    }

    /**
     * @return for a review-level entry, the defect of that id in the review's overall
     *         conversation, or null
     */
    private DMDefect sharedDefect(JsonObject defectJson, DMReviewSummary reviewSummary) {
        DMConversation overall = reviewSummary.getOverallConversation();
        // A null file path with an overall conversation present is the only case that looks up a
        // shared defect. A lookup with no match also gives null.
        return filePath == null && overall != null ? overall.findDefect(JsonValues.integerOrNull(defectJson, "id")) : null;
    }

    /**
     * Takes the values of the JSON, after the summary's overall conversation has taken its own:
     * a review-level entry takes the defect of the overall conversation, any other entry updates
     * its own defect. Locator and file version changes are reported.
     */
    void update(JsonObject json, DMReviewSummary reviewSummary, ModelChanges changes) throws ParseException {
        // This is refreshed first because sharedDefect reads the file path.
        filePath = JsonValues.string(json, "filePath");
        JsonObject defectJson = JsonValues.object(json, "defect");
        DMDefect shared = sharedDefect(defectJson, reviewSummary);
        if (shared != null) {
            // The shared defect is only re-pointed, not updated: the overall conversation has
            // already taken its JSON, so its changes are reported once.
            defect = shared;
        } else {
            defect.update(defectJson, changes);
        }
        final ILocator newLocator = JsonValues.locator(JsonValues.object(json, "locator"));
        // The locator and the file version are compared with Objects.equals, so a change to or
        // from null is reported too.
        if (!Objects.equals(newLocator, locator)) {
            locator = newLocator;
            changes.record(listeners, listener -> listener.locatorChanged(this, newLocator));
        }
        final Integer newFileVersionId = JsonValues.integerOrNull(json, "fileVersionId");
        if (!Objects.equals(newFileVersionId, fileVersionId)) {
            fileVersionId = newFileVersionId;
            changes.record(listeners, listener -> listener.fileVersionIdChanged(this, newFileVersionId));
        }
    }

    public IDefect getDefect() {
        return defect;
    }

    public String getFilePath() {
        return filePath;
    }

    public ILocator getLocator() {
        return locator;
    }

    /**
     * @return the id of the file version the defect was found in; null for a review-level entry
     */
    public Integer getFileVersionId() {
        return fileVersionId;
    }

    public void addDefectLogEntryListener(IDefectLogEntryListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeDefectLogEntryListener(IDefectLogEntryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        // Without a file path the text starts with the locator, for example "<locator>: <defect
        // text>".
        return (filePath == null ? "" : filePath + " ") + locator + ": " + defect;
    }
}
