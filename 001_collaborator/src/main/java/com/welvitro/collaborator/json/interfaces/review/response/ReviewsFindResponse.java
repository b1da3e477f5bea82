package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

/**
 * Reviews a search found.
 */
public interface ReviewsFindResponse {
    /**
     * This is null, not empty, when the server sends no reviews member.
     */
    List<ReviewInfo> getReviews();
}
