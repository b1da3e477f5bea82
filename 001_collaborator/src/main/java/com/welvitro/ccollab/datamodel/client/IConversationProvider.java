package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;

import java.util.List;

/**
 * Something that holds conversations: a review, or one file of it.
 */
public interface IConversationProvider {
    /**
     * @return the id of the review the conversations belong to, also for a file of it; commands
     *         about the conversations are sent for this review
     */
    int getId();

    /**
     * What the provider is called, e.g. a file's name.
     */
    String getName();

    /**
     * @return the conversation about the provider as a whole, never null
     */
    IConversation getOverallConversation();

    /**
     * @return the other conversations, each at its own place; the overall one is not among them
     */
    List<IConversation> getConversations();

    /**
     * @return whether new conversations can be started at other places
     */
    boolean allowsNewConversations();

    /**
     * The custom fields that defects created here carry.
     */
    List<? extends ICustomField> getDefectCustomFields();

    /**
     * @return why the current user may not comment, or blank if they may
     */
    String getWhyNotAllowedToCreateComment();

    /**
     * @return why the current user may not create a defect, or blank if they may
     */
    String getWhyNotAllowedToCreateDefect();

    /**
     * Pair each add with a remove on the same provider.
     */
    void addConversationProviderListener(IConversationProviderListener listener);

    void removeConversationProviderListener(IConversationProviderListener listener);
}
