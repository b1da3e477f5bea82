package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * Told when a review moves to another phase, and after each update of the review.
 */
public interface IReviewMovingOnListener {
    /**
     * ReviewMovingOnAdapter.init sends the current phase here once. reviewUpdated is not called by
     * init.
     */
    void phaseChanged(IReviewMovingOn movingOn, Phase phase);

    /**
     * Told after each update of the review from the server, once the whole model has its new
     * values: its participants, conversations or defects may have changed how it moves on.
     */
    default void reviewUpdated(IReviewMovingOn movingOn) {
    }
}
