package com.welvitro.ccollab.datamodel.client;

/**
 * One version of a review file.
 */
public interface IVersion {
    int getId();

    String getContentMd5();

    IReviewFile getReviewFile();
}
