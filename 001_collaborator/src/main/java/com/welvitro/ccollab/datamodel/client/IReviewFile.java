package com.welvitro.ccollab.datamodel.client;

import java.util.List;
import java.util.Map;

/**
 * A file of a review with its versions, and the conversations about it.
 */
public interface IReviewFile extends IConversationProvider {
    /**
     * @return the id of the review, the same as {@link #getId()}
     */
    int getReviewId();

    /**
     * @return the links the review's template defines, for the text of comments
     */
    List<? extends IAutomaticLink> getAutomaticLinks();

    /**
     * @return for each path in the review, the id of the version shown for it, so that comments
     *         can link to other files
     */
    Map<String, Integer> getReviewPathVersionIds();

    /**
     * @return how long to wait between refreshes from the server, in seconds
     */
    long getRefreshInterval();
}
