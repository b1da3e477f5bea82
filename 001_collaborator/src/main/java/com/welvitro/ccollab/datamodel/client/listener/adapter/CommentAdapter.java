package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

/**
 * No-op comment listener; subclasses override only what they need.
 */
public class CommentAdapter implements ICommentListener {

    @Override
    public void markedRead(IComment comment) {
    }

    @Override
    public void publishStateChanged(IComment comment, PublishState publishState) {
    }

    @Override
    public void whyNotAllowedToRedactChanged(IComment comment, String whyNotAllowedToRedact) {
    }

    /**
     * Sends the comment's current state to the listener once, so it starts in sync before any
     * change event: markedRead if the comment is read, then its publish state and its redact
     * permission. It does not register the listener.
     */
    public static void init(IComment comment, ICommentListener listener) {
        // markedRead has no unread counterpart, so nothing is sent here for an unread comment.
        if (comment.isRead()) {
            listener.markedRead(comment);
        }
        // The publish state and the redact reason are always sent, blank or not, so the listener
        // has a starting value for each.
        listener.publishStateChanged(comment, comment.getPublishState());
        listener.whyNotAllowedToRedactChanged(comment, comment.getWhyNotAllowedToRedact());
    }
}
