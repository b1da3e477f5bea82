package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

/**
 * One comment of a conversation.
 */
public interface IComment {
    Integer getId();

    /**
     * @return who wrote the comment, or null if unknown
     */
    IUser getCreator();

    String getText();

    /**
     * @return whether the current user has read the comment
     */
    boolean isRead();

    /**
     * Whether the comment is published.
     */
    PublishState getPublishState();

    /**
     * @return why the current user may not redact the comment, or blank if they may
     */
    String getWhyNotAllowedToRedact();

    /**
     * Pair each add with a remove on the same comment to stop notifications.
     */
    void addCommentListener(ICommentListener listener);

    void removeCommentListener(ICommentListener listener);
}
