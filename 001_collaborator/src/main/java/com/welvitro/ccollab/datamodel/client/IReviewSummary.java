package com.welvitro.ccollab.datamodel.client;

/**
 * A review as the client shows it.
 */
public interface IReviewSummary {
    int getReviewId();

    IReviewMovingOn getMovingOn();
}
