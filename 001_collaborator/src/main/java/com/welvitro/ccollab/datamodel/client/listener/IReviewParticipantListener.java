/*
 * Callback interface with one event per participant attribute: role, assignment state and
 * signature status.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;

/**
 * Told when a participant entry changes.
 */
public interface IReviewParticipantListener {
    void roleChanged(IReviewParticipant participant, IRole role);

    /**
     * This assignment state belongs to the participant, not the per-user UserThreadState that
     * conversation summary listeners get.
     */
    void stateChanged(IReviewParticipant participant, AssignmentState state);

    void signatureStatusChanged(IReviewParticipant participant, SignatureStatus status);
}
