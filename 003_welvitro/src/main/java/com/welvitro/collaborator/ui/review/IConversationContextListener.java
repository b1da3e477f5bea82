package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.datamodel.client.ILocator;

/**
 * Told when the place the user points at in a conversation context changes, and when whether a
 * new conversation may start there changes.
 */
public interface IConversationContextListener {
    /**
     * @param locator the place now selected, or null for none
     */
    void locatorSelected(ILocator locator);

    /**
     * @param whyNotAllowedToStartNewConversation why no new conversation may start now, or blank
     *            if one may
     */
    void whyNotAllowedToStartNewConversationChanged(String whyNotAllowedToStartNewConversation);
}
