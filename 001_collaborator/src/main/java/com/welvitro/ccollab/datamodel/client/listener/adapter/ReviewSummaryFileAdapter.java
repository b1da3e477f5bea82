/*
 * Implements the single callback of the review summary file listener with an empty body, so new
 * conversations on a file are ignored unless a subclass overrides it.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.util.ArrayList;

/**
 * No-op review summary file listener; subclasses override only what they need.
 */
public class ReviewSummaryFileAdapter implements IReviewSummaryFileListener {

    @Override
    public void conversationsAdded(IReviewSummaryFile file, ArrayList<? extends IConversationSummary> addedConversations) {
    }
}
