package com.welvitro.collaborator.json.interfaces.review;

/**
 * A request that names one review.
 */
public interface HasReviewId {
    /**
     * Lets shared code set the review on any request that implements this.
     */
    void setReviewId(int reviewId);
}
