package com.welvitro.ccollab.datamodel.client;

/**
 * A group of users a review can belong to; a review pool group also supplies participants.
 */
public interface IGroup {
    /**
     * The guid identifies the group; the title is only for display.
     */
    String getGuid();

    String getTitle();

    /**
     * @return whether the group can be added to a review as a pool, from which any member may
     *         take the participant slot
     */
    boolean isReviewPool();
}
