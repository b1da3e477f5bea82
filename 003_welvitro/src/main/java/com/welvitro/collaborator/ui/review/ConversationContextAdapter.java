/*
 * Implements both IConversationContextListener callbacks as no-ops, so a listener overrides only
 * what it needs. init pushes a context's current state into a listener.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.datamodel.client.ILocator;

public class ConversationContextAdapter implements IConversationContextListener {

	@Override
	public void locatorSelected(ILocator locator) {
	}

	@Override
	public void whyNotAllowedToStartNewConversationChanged(
			String whyNotAllowedToStartNewConversation) {
	}

	/**
	 * Call this once on registering, so the listener starts in sync with the context.
	 */
	public static void init(IConversationContext context, IConversationContextListener listener) {
		listener.locatorSelected(context.getCurrentLocator());
		listener.whyNotAllowedToStartNewConversationChanged(context.getWhyNotAllowedToStartNewConversation());
	}
}
