package com.welvitro.collaborator.json.interfaces.review.response;

/**
 * A review as lists of reviews show it.
 */
public interface ReviewInfo {
    /**
     * This is an Integer, so a missing id reads as null rather than 0.
     */
    Integer getReviewId();

    String getTitle();

    /**
     * @return the text that names the review to the user
     */
    String getDisplayText();
}
