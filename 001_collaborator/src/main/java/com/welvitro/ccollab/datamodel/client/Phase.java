package com.welvitro.ccollab.datamodel.client;

/**
 * Where a review stands in its workflow.
 */
public enum Phase {
    PLANNING, INSPECTING, REWORK, COMPLETED, CANCELLED, REJECTED;

    /**
     * @return whether the review has ended
     */
    public boolean isTerminal() {
        // PLANNING, INSPECTING and REWORK are the only phases in which the review is still open.
        return this == COMPLETED || this == CANCELLED || this == REJECTED;
    }
}
