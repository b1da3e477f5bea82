package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefect;

import java.util.ArrayList;

/**
 * Told when comments or defects are added to a conversation or its read state changes.
 */
public interface IConversationListener {
    /**
     * Each list holds only what this one change added or deleted. ConversationAdapter.init sends
     * the existing items here as added.
     */
    void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments);

    void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> newDefects);

    void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> deletedDefects);

    void isReadChanged(IConversation conversation, boolean isRead);
}
