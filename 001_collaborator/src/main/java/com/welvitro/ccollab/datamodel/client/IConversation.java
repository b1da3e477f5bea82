package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;

import java.util.List;

/**
 * The comments and defects at one place of a review or file.
 */
public interface IConversation extends IVersionLocatable {
    /**
     * Comments and defects are kept in separate lists.
     */
    List<IComment> getComments();

    List<IDefect> getDefects();

    /**
     * @return whether the current user has read every comment
     */
    boolean isRead();

    /**
     * @return the conversation's state for the current user
     */
    UserThreadState getUserThreadState();

    /**
     * @return why the current user may not accept the conversation, or blank if they may
     */
    String getWhyNotAllowedToAccept();

    /**
     * Pair each add with a remove on the same conversation.
     */
    void addConversationListener(IConversationListener listener);

    void removeConversationListener(IConversationListener listener);
}
