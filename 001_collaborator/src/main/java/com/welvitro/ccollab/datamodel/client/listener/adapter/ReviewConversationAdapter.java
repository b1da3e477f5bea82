package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IReviewConversation;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewConversationListener;

import java.util.ArrayList;

/**
 * No-op review conversation listener; subclasses override only what they need.
 */
public class ReviewConversationAdapter implements IConversationListener, IReviewConversationListener {

    @Override
    public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments) {
    }

    @Override
    public void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> newDefects) {
    }

    @Override
    public void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> deletedDefects) {
    }

    @Override
    public void isReadChanged(IConversation conversation, boolean isRead) {
    }

    /**
     * This overload is chosen over the inherited one whenever the argument's static type is
     * IReviewConversation.
     */
    @Override
    public void isReadChanged(IReviewConversation conversation, boolean isRead) {
    }

    @Override
    public void whyNotAllowedToAcceptChanged(IReviewConversation conversation, String whyNotAllowedToAccept) {
    }

    /**
     * Sends the conversation's current state to the listener once, as
     * {@link ConversationAdapter#init(IConversation, IConversationListener)} does, then its read
     * state and accept permission through the review conversation callbacks. It does not
     * register the listener.
     */
    public static void init(IReviewConversation conversation, IReviewConversationListener listener) {
        // This call sends the read state to the IConversation overload. The next line sends it
        // again to the IReviewConversation overload, so both are told.
        ConversationAdapter.init(conversation, listener);
        listener.isReadChanged(conversation, conversation.isRead());
        listener.whyNotAllowedToAcceptChanged(conversation, conversation.getWhyNotAllowedToAccept());
    }
}
