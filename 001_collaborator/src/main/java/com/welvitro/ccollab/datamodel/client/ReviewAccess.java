package com.welvitro.ccollab.datamodel.client;

/**
 * Who may open a review.
 */
public enum ReviewAccess {
    /** Every user of the server. */
    ANYONE(false),
    /** Members of the review's group, and the participants. */
    GROUP_AND_PARTICIPANTS(false),
    /** Only the participants. */
    PARTICIPANTS(true);

    private final boolean participantAccess;

    ReviewAccess(boolean participantAccess) {
        this.participantAccess = participantAccess;
    }

    /**
     * @return whether only named participants may open the review, which rules out review pools
     *         (a pool member is not a participant until they take the slot)
     */
    public boolean requiresParticipantAccess() {
        // True only for PARTICIPANTS.
        return participantAccess;
    }
}
