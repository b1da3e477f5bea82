package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;

/**
 * No-op moving-on listener; subclasses override only what they need.
 */
public class ReviewMovingOnAdapter implements IReviewMovingOnListener {

    /**
     * reviewUpdated keeps the interface's empty default, so a subclass overrides it only if it
     * needs it.
     */
    @Override
    public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
    }

    /**
     * Sends the review's current phase to the listener once, so it starts in sync before any
     * change event. It does not register the listener.
     */
    public static void init(IReviewMovingOn movingOn, IReviewMovingOnListener listener) {
        // Only the phase is sent. reviewUpdated is not called here.
        listener.phaseChanged(movingOn, movingOn.getPhase());
    }
}
