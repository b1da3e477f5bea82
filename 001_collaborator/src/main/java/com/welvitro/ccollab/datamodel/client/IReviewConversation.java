package com.welvitro.ccollab.datamodel.client;

/**
 * A conversation of a review, either about the review as a whole or about a place in one of its
 * files. Its listeners may be {@link com.welvitro.ccollab.datamodel.client.listener.IReviewConversationListener}s,
 * which are also told about read and accept permission changes.
 */
public interface IReviewConversation extends IConversation {
}
