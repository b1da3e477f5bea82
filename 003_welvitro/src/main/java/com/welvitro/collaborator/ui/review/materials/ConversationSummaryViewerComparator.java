/*
 * Orders conversation rows under a file by the natural ordering of their locators.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.jface.ViewerComparator2;

import org.eclipse.jface.viewers.Viewer;

class ConversationSummaryViewerComparator extends ViewerComparator2<IConversationSummary>
{
	@Override
	public int compare(Viewer viewer, IConversationSummary e1, IConversationSummary e2)
	{
		return e1.getLocator().compareTo(e2.getLocator());
	}
}
