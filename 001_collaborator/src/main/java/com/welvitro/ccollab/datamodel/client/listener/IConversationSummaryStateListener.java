package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.UserThreadState;

/**
 * Told when a conversation summary's state for one participant changes.
 */
public interface IConversationSummaryStateListener {
    /**
     * Unlike IConversationSummaryListener.stateChanged, this names the participant whose state
     * changed.
     */
    void stateChanged(IConversationSummary conversation, IReviewParticipant participant, UserThreadState state);
}
