package com.welvitro.ccollab.datamodel.client;

/**
 * A review's link to an item of a remote system.
 */
public interface IRemoteSystemItem {
    /**
     * The id is boxed, so it may be null for a link the server has not stored.
     */
    Integer getId();

    IRemoteSystem getRemoteSystem();

    IReviewSummary getReviewSummary();

    String getTitle();

    String getUrl();

    /**
     * @return the item's status in the remote system
     */
    String getStatus();
}
