package com.welvitro.collaborator.json.interfaces.review.materials.request;

/**
 * Asks which files of a review one client host uploaded from its disk.
 */
public interface LocalFilesRequest {
    /**
     * Files that other hosts uploaded are not in the answer.
     */
    void setReviewId(int reviewId);

    void setHostGuid(String hostGuid);
}
