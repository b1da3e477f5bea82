package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;

import java.util.ArrayList;

/**
 * No-op conversation listener; subclasses override only what they need.
 */
public class ConversationAdapter implements IConversationListener {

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
     * Sends the conversation's current state to the listener once, so it starts in sync before
     * any change event: its comments and its defects as added (each only if there are any), then
     * its read state. It does not register the listener.
     */
    public static void init(IConversation conversation, IConversationListener listener) {
        // Empty lists are not sent, so a listener never gets an added call with nothing in it.
        if (!conversation.getComments().isEmpty()) {
            // The list is copied, so the listener may keep or change it without altering the
            // conversation's own collection.
            listener.commentsAdded(conversation, new ArrayList<IComment>(conversation.getComments()));
        }
        if (!conversation.getDefects().isEmpty()) {
            listener.defectsAdded(conversation, new ArrayList<IDefect>(conversation.getDefects()));
        }
        // The read state is sent even when false, because it has no empty case to skip.
        listener.isReadChanged(conversation, conversation.isRead());
    }
}
