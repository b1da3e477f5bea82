package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.util.DeepObject;

/**
 * Equality and hashing come from DeepObject and are based on the two ids.
 */
public class CompareReference extends DeepObject {

    public final int reviewId;
    public final int versionId;
    
    /**
     * A reference to a file version in a review.
     */
    public CompareReference(int reviewId, int versionId) {
        this.reviewId = reviewId;
        this.versionId = versionId;
    }
    
}
