package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewConversation;

/**
 * A conversation listener that is also told about the changes specific to review conversations.
 */
public interface IReviewConversationListener extends IConversationListener {
    /**
     * This overloads the inherited isReadChanged. ReviewConversationAdapter.init calls both
     * overloads, so a listener that implements both hears the read state twice.
     */
    void isReadChanged(IReviewConversation conversation, boolean isRead);

    /**
     * @param whyNotAllowedToAccept the new reason, or blank if accepting is now allowed
     */
    void whyNotAllowedToAcceptChanged(IReviewConversation conversation, String whyNotAllowedToAccept);
}
