package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.request.CommitDatabaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByScmChangelistRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewsFindResponse;

/**
 * Finding reviews, and ending a batch of commands.
 */
public interface UtilitiesApi {
    /**
     * Sends the end of a batch of commands. The request tells whether the batch was aborted.
     */
    void saveAllandClose(CommitDatabaseRequest request) throws CollabClientException;

    /**
     * @return the review, or null when there is none of that id
     */
    ReviewInfo findReviewById(int reviewId) throws CollabClientException;

    /**
     * @return the reviews the requesting user may add changes to
     */
    ReviewsFindResponse getReviewsCanUploadChangelists(ReviewsFindByScmChangelistRequest request) throws CollabClientException;
}
