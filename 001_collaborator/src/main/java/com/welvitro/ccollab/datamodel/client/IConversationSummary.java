package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryStateListener;

/**
 * What the review summary knows of one conversation in a file: where it is, whether it is
 * unread, and its state for each participant.
 */
public interface IConversationSummary {
    /**
     * The file the conversation is in.
     */
    IReviewSummaryFile getFile();

    /**
     * Where in the file the conversation is.
     */
    ILocator getLocator();

    /**
     * @return whether the current user has unread comments in the conversation
     */
    boolean isUnread();

    /**
     * @return the conversation's state for the participant
     */
    UserThreadState getState(IReviewParticipant participant);

    void addConversationSummaryListener(IConversationSummaryListener listener);

    void removeConversationSummaryListener(IConversationSummaryListener listener);

    /**
     * Registers a listener for the state changes of one participant only.
     */
    void addConversationSummaryStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener);

    /**
     * Pass the same participant that was used when the listener was added.
     */
    void removeConversationSummaryStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener);
}
