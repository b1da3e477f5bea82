package com.welvitro.ccollab.datamodel.client;

/**
 * One version of a review file.
 */
public interface IVersion {
    int getId();

    /**
     * The hash of the version's content.
     */
    String getContentMd5();

    IReviewFile getReviewFile();

    /**
     * @return the file's path, or its address for URL and Simulink sources
     */
    String getPath();

    FileSource getFileSource();
}
