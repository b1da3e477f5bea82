package com.welvitro.ccollab.client.commands.argrefs;

/**
 * A review pool slot of a review: a role that any member of a pool group can take.
 */
public interface IReviewPoolParticipantRef {
    /**
     * Shared empty array; with zero length it cannot change, so one instance serves all.
     */
    IReviewPoolParticipantRef[] EMPTY_ARRAY = new IReviewPoolParticipantRef[0];

    /**
     * @return the system name of the slot's role, such as "reviewer"
     */
    String getRole();

    /**
     * @return the guid of the pool group
     */
    String getGroupGuid();
}
