package com.welvitro.ccollab.datamodel.client;

/**
 * A file of a review with its versions.
 */
public interface IReviewFile {
    int getReviewId();
}
