/*
 * Eclipse adapter factory that lets a conversation summary be adapted to the review file it
 * belongs to or to its locator.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;

import org.eclipse.core.runtime.IAdapterFactory;

public class ConversationSummaryAdapterFactory implements IAdapterFactory
{
	@SuppressWarnings("rawtypes")
	private static Class[] ADAPTER_LIST = {IReviewSummaryFile.class, ILocator.class};

	@SuppressWarnings("rawtypes")
	public Class[] getAdapterList()
	{
		return ADAPTER_LIST;
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Object adaptableObject, Class adapterType)
	{
		if (adaptableObject instanceof IConversationSummary)
		{
			IConversationSummary convo = (IConversationSummary) adaptableObject;
			// The check asks whether the requested type is a supertype of the file type, so a
			// request for Object matches this first branch and returns the file, not the locator;
			// any other unrelated type gets null.
			if (adapterType.isAssignableFrom(IReviewSummaryFile.class))
				return convo.getFile();
			else if (adapterType.isAssignableFrom(ILocator.class))
				return convo.getLocator();
		}
		return null;
	}
}
