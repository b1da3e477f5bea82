package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.util.Collection;

/**
 * A file of a changelist in the review summary, with summaries of its conversations.
 */
public interface IReviewSummaryFile {
    IReviewSummaryChangelist getChangelist();

    /**
     * @return the file's path, or its address for URL and Simulink sources
     */
    String getPath();

    /**
     * The change type and file source together decide how the file is shown and diffed.
     */
    ChangeType getChangeType();

    FileSource getFileSource();

    Collection<? extends IConversationSummary> getConversations();

    /**
     * Listeners are called when this file or its conversations change.
     */
    void addFileListener(IReviewSummaryFileListener listener);

    void removeFileListener(IReviewSummaryFileListener listener);
}
