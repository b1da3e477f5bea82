package com.welvitro.collaborator.json.interfaces.group.response;

/**
 * A group of the server, as lists of groups show it.
 */
public interface GroupDescription {
    /**
     * Groups are named by this guid in requests, as in ParticipantFilterRequest.setGuid.
     */
    String getGuid();

    String getTitle();

    String getDescription();

    /**
     * @return whether reviews may be associated with the group
     */
    boolean isAllowAssociateWithReviews();

    /**
     * @return whether the group is a review pool, whose members can take review pool slots
     */
    boolean isReviewPool();

    boolean isEnabled();

    /**
     * @return how deep the group is nested under other groups; 0 for a top-level group
     */
    int getLevel();
}
