package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IVersion;

import java.text.ParseException;

/**
 * One version of a review file, with the checksum its content is downloaded and cached by.
 */
public class DMVersion implements IVersion {
    private final DMReviewFile reviewFile;
    private final int id;
    private String path;
    private String contentMd5;
    private FileSource fileSource;
    private int pageCount;

    private DMVersion(DMReviewFile reviewFile, JsonObject json) throws ParseException {
        this.reviewFile = reviewFile;
        // The id is read once and update never changes it, because it is the key that matches this
        // version with its JSON. An absent id gives 0.
        id = JsonValues.integer(json, "id", 0);
        // The constructor and later updates read the other members through this one path.
        update(json);
    }

    /**
     * @return the version of a JSON Version object
     */
    static DMVersion fromJson(JsonObject json, DMReviewFile reviewFile) throws ParseException {
        return new DMVersion(reviewFile, json);
    }

    /**
     * @return the id of a JSON Version object, which identifies the version
     */
    static Integer idOf(JsonObject json) {
        // This returns an Integer, so an absent id gives null rather than the 0 the constructor
        // stores.
        return JsonValues.integerOrNull(json, "id");
    }

    void update(JsonObject json) throws ParseException {
        path = JsonValues.string(json, "path");
        contentMd5 = JsonValues.string(json, "contentMd5");
        // An absent source gives FILE. An unknown name throws ParseException after path and
        // contentMd5 have already been replaced.
        fileSource = JsonValues.enumValue(json, "fileSource", FileSource.class, FileSource.FILE);
        pageCount = JsonValues.integer(json, "pageCount", 0);
    }

    public int getId() {
        return id;
    }

    /**
     * @return the checksum of the version's content, or null when the version has none (the file
     *         is deleted in it)
     */
    public String getContentMd5() {
        return contentMd5;
    }

    public DMReviewFile getReviewFile() {
        return reviewFile;
    }

    public String getPath() {
        return path;
    }

    public FileSource getFileSource() {
        return fileSource;
    }

    /**
     * @return how many page images the server renders the version as (a document such as a PDF),
     *         or 0 when its content is shown as it is
     */
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public String toString() {
        return path + " #" + id;
    }
}
