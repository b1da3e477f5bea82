package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;

/**
 * The part of a review that moves it through its workflow.
 */
public interface IReviewMovingOn {
    /**
     * A review in a terminal phase (see Phase.isTerminal) has ended and does not move on.
     */
    Phase getPhase();

    /**
     * @return what the review's template calls the author role
     */
    String getAuthorRoleName();

    /**
     * @return the review whose part this is
     */
    IReviewSummary getReviewSummary();

    /**
     * Listeners are called as the review moves through its workflow.
     */
    void addMovingOnListener(IReviewMovingOnListener listener);

    void removeMovingOnListener(IReviewMovingOnListener listener);
}
