/*
 * Refreshes action items for the standalone client through one shared job, which starts as soon as
 * the class is initialised because the private constructor calls start. Each load fetches the
 * action items through the JSON API and rethrows any client exception as a connectivity exception
 * that keeps the original message.
 */
package com.welvitro.collaborator.standalone;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException.ConnectionErrorType;
import com.welvitro.ccollab.datamodel.client.impl.DMActionItem;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.jobs.AbstractActionItemsRefreshJob;

import java.util.List;

public class ActionItemsRefreshJob extends AbstractActionItemsRefreshJob<DMActionItem>
{
	public final static ActionItemsRefreshJob INSTANCE = new ActionItemsRefreshJob();

	private ActionItemsRefreshJob()
	{
		start();
	}

	@Override
	protected List<DMActionItem> loadActionItems() throws CollabClientServerConnectivityException {
		try
		{
			return JsonAPIHandler.getActionItems();
		}
		catch (CollabClientException e)
		{
			throw new CollabClientServerConnectivityException(ConnectionErrorType.getErrorTypeByException(e,ConnectionErrorType.JSON_CLIENT_SERVER), e.getMessage());
		}
	}
}
