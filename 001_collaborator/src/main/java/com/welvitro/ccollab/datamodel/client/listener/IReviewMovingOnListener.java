package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * Told when a review moves to another phase.
 */
public interface IReviewMovingOnListener {
    void phaseChanged(IReviewMovingOn movingOn, Phase phase);
}
