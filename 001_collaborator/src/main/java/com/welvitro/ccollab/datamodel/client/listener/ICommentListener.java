package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;

/**
 * Told when a comment changes.
 */
public interface ICommentListener {
    /**
     * The current user has read the comment.
     */
    void markedRead(IComment comment);

    /**
     * Carries the comment's new publish state. CommentAdapter.init also sends the current state
     * here once, even if it has never changed.
     */
    void publishStateChanged(IComment comment, PublishState publishState);

    /**
     * @param whyNotAllowedToRedact the new reason, or blank if redacting is now allowed
     */
    void whyNotAllowedToRedactChanged(IComment comment, String whyNotAllowedToRedact);
}
