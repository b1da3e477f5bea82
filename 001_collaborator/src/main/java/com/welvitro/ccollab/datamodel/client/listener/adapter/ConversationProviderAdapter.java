package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;

import java.util.ArrayList;

/**
 * No-op conversation provider listener; subclasses override only what they need.
 */
public class ConversationProviderAdapter implements IConversationProviderListener {

    @Override
    public void conversationsAdded(IConversationProvider conversationProvider, ArrayList<? extends IConversation> newConversations) {
    }

    @Override
    public void whyNotAllowedToCreateCommentChanged(IConversationProvider conversationProvider, String whyNotAllowedToCreateComment) {
    }

    @Override
    public void whyNotAllowedToCreateDefectChanged(IConversationProvider conversationProvider, String whyNotAllowedToCreateDefect) {
    }

    /**
     * Sends the provider's current state to the listener once, so it starts in sync before any
     * change event: its conversations as added (if there are any; the overall conversation is not
     * among them), then its comment and defect permissions. Works for review files too. It does
     * not register the listener.
     */
    public static void init(IConversationProvider conversationProvider, IConversationProviderListener listener) {
        // Skipped when there are no conversations, as in the other init helpers, so any
        // conversationsAdded call from here carries at least one conversation.
        if (!conversationProvider.getConversations().isEmpty()) {
            listener.conversationsAdded(conversationProvider, new ArrayList<IConversation>(conversationProvider.getConversations()));
        }
        // Both reasons are sent every time, blank included, so the listener knows whether each
        // action is allowed before any change arrives.
        listener.whyNotAllowedToCreateCommentChanged(conversationProvider, conversationProvider.getWhyNotAllowedToCreateComment());
        listener.whyNotAllowedToCreateDefectChanged(conversationProvider, conversationProvider.getWhyNotAllowedToCreateDefect());
    }
}
