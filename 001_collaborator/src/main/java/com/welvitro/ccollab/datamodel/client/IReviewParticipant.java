package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;

/**
 * A participant entry of a review: a user, or a review pool slot that a member of the pool group
 * can take, in one role. Its custom fields are the participant's own.
 */
public interface IReviewParticipant extends ICustomFieldTarget {
    /**
     * @return the user, or null for a pool slot nobody has taken
     */
    IUser getUser();

    /**
     * @return the pool group, or null for a plain user entry
     */
    IGroup getPoolGroup();

    /**
     * The user and pool group are nullable, but the role is always set, even for an untaken pool
     * slot.
     */
    IRole getRole();

    AssignmentState getState();

    /**
     * This is kept apart from getState, so a participant's assignment state and signature status
     * change on their own.
     */
    SignatureStatus getSignatureStatus();

    /**
     * @return why the current user may not poke this participant, or blank if they may
     */
    String getWhyNotAllowedToPoke();

    void addParticipantListener(IReviewParticipantListener listener);

    void removeParticipantListener(IReviewParticipantListener listener);
}
