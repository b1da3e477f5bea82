package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.UserThreadState;

/**
 * Told when a conversation summary's state for the current user or its unread state changes.
 */
public interface IConversationSummaryListener {
    /**
     * This state belongs to the current user. AllFileConversations with init true sends only the
     * unread state, so this method hears only later changes.
     */
    void stateChanged(IConversationSummary conversation, UserThreadState state);

    void unreadStateChanged(IConversationSummary conversation, boolean newUnreadState);
}
