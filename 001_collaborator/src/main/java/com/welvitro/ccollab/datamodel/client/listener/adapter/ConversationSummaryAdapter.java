/*
 * Empty bodies for both conversation summary callbacks and no static init. AllFileConversations in
 * ReviewSummaryAdapter can still send the unread state when it registers.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;

/**
 * No-op conversation summary listener; subclasses override only what they need.
 */
public class ConversationSummaryAdapter implements IConversationSummaryListener {

    @Override
    public void stateChanged(IConversationSummary conversation, UserThreadState state) {
    }

    /**
     * This is the only callback that AllFileConversations sends when its init flag is true.
     */
    @Override
    public void unreadStateChanged(IConversationSummary conversation, boolean newUnreadState) {
    }
}
