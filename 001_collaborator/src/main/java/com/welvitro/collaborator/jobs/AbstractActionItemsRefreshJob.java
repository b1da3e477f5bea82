/*
 * Periodically reloads a list of action items through a loader that subclasses supply, and keeps
 * the latest list for readers. The RefreshJob base calls doRun, which replaces the cached list,
 * and then reschedules it after an interval read from preferences in minutes. All instances share
 * one private family key, so the static refreshActionItems can find an instance through the
 * Eclipse job manager and restart it, for example when conversations change in a file job.
 */
package com.welvitro.collaborator.jobs;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.IActionItem;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.preferences.PrefsHelper;
import com.welvitro.util.SmartBearUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class AbstractActionItemsRefreshJob<I extends IActionItem> extends ClientModelRefreshJob {
	private static final Object ACTION_ITEMS_REFRESH_JOB_FAMILY = new Object();
	/**
	 * Starts as an empty list, not null, so getActionItems returns an empty list before the first
	 * load completes.
	 */
	private List<I> actionItems = Collections.emptyList();

	protected AbstractActionItemsRefreshJob() {
		super("Action Items");
	}

	@Override
	protected long getRefreshIntervalMillis()
	{
		long actionRefreshMins = PrefsHelper.getPrefs().getActionRefresh();
		// Clamps to at least one minute: a preference of 0 or below becomes 1, giving 60000 ms,
		// and 5 gives 300000 ms.
		actionRefreshMins = Math.max( 1L, actionRefreshMins);
		return actionRefreshMins * 60000L;
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor)	throws CollabClientServerConnectivityException {
		// The whole list is replaced in one assignment; if loadActionItems throws, the previous
		// list is kept.
		actionItems = loadActionItems();
		return Status.OK_STATUS;
	}

	protected abstract List<I> loadActionItems() throws CollabClientServerConnectivityException;

	public List<I> getActionItems() {
		return actionItems;
	}

	@Override
	public boolean belongsTo(Object family) {
		return ACTION_ITEMS_REFRESH_JOB_FAMILY == family || super.belongsTo(family);
	}

	public static void refreshActionItems() {
		Job[] jobs = Job.getJobManager().find(ACTION_ITEMS_REFRESH_JOB_FAMILY);
		// Only one instance is expected; any extras are logged and only the first is started.
		if (jobs.length > 1) {
			Collaborator.log("More than 1 action items job found: " +  Arrays.asList(jobs));
		}
		ClientModelRefreshJob job = (ClientModelRefreshJob) SmartBearUtils.getFirstObject(jobs);

		// If the helper yields no job, nothing is started.
		if (job != null) {
			job.start();
		}
	}
}
