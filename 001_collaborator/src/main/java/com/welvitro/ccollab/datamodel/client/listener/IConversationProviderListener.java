package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;

import java.util.ArrayList;

/**
 * Told when a conversation provider gets new conversations or its permissions change.
 */
public interface IConversationProviderListener {
    /**
     * Gets only the conversations added by this change. ConversationProviderAdapter.init sends the
     * existing conversations through this same method, and skips the call when there are none.
     */
    void conversationsAdded(IConversationProvider conversationProvider, ArrayList<? extends IConversation> newConversations);

    /**
     * @param whyNotAllowedToCreateComment the new reason, or blank if commenting is now allowed
     */
    void whyNotAllowedToCreateCommentChanged(IConversationProvider conversationProvider, String whyNotAllowedToCreateComment);

    /**
     * @param whyNotAllowedToCreateDefect the new reason, or blank if creating defects is now
     *            allowed
     */
    void whyNotAllowedToCreateDefectChanged(IConversationProvider conversationProvider, String whyNotAllowedToCreateDefect);
}
