/*
 * Conversation context for a compare view that also exposes its underlying JFace viewer.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.collaborator.ui.review.IConversationContext;

import org.eclipse.jface.viewers.Viewer;

public interface ICompareViewer extends IConversationContext {
	public Viewer getViewer();
}
