package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;

import java.util.ArrayList;

/**
 * Told when a file of the review materials gets new conversations.
 */
public interface IReviewSummaryFileListener {
    /**
     * AllFiles.addReviewSummaryFileListener with init true calls this with the conversations a
     * file already has.
     */
    void conversationsAdded(IReviewSummaryFile file, ArrayList<? extends IConversationSummary> addedConversations);
}
