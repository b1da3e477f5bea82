/*
 * Empty bodies for the role, assignment state and signature callbacks. No helper here replays a
 * participant's current values, so callers must send them themselves if needed.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;

/**
 * No-op participant listener; subclasses override only what they need.
 */
public class ReviewParticipantAdapter implements IReviewParticipantListener {

    /**
     * Ignores the new role.
     */
    @Override
    public void roleChanged(IReviewParticipant participant, IRole role) {
    }

    /**
     * Ignores the new assignment state.
     */
    @Override
    public void stateChanged(IReviewParticipant participant, AssignmentState state) {
    }

    /**
     * Ignores the new signature status.
     */
    @Override
    public void signatureStatusChanged(IReviewParticipant participant, SignatureStatus status) {
    }
}
