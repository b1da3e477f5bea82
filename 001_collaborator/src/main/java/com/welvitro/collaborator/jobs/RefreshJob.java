/*
 * Background job that reschedules itself. start marks it running, schedules it and registers for
 * connection-configuration changes, each of which starts it again. Each run calls doRun. After a
 * connectivity failure or a cancellation, it puts a warning on every RefreshJob in the plugin
 * family and may stop them all; otherwise it reschedules after the subclass's interval. stop
 * undoes start by removing the listener and cancelling.
 */
package com.welvitro.collaborator.jobs;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.IConnectionConfigListener;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class RefreshJob extends Job {
	private boolean shouldRun = false;
	private IStatus lastResult = Status.OK_STATUS;

	private final IConnectionConfigListener connectionConfigListener = new IConnectionConfigListener() {
		@Override
		public void connectionConfigChanged() {
			RefreshJob.this.start();
		}
	};

	public RefreshJob(final String name) {
		super(name);
		// A system job with LONG priority, so the platform keeps it out of the user's progress
		// views and runs it after shorter jobs.
		setSystem(true);
		setPriority(LONG);
	}

	public boolean shouldRun() {
		return shouldRun;
	}

	public boolean shouldReschedule() {
		return true;
	}

	public void start() {
		shouldRun = true;
		schedule();
		wakeUp();
        Collaborator.addConnectionConfigListener(connectionConfigListener);
	}

	public void stop() {
        Collaborator.removeConnectionConfigListener(connectionConfigListener);
		shouldRun = false;
		cancel();
	}
	
	protected abstract long getRefreshIntervalMillis();

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		Exception refreshException = null;
		boolean stopRefresh = false;
		try {
			lastResult = doRun(monitor);
		}
		catch (CollabClientServerConnectivityException | OperationCanceledException e)
		{
			refreshException = e;
			stopRefresh = shouldStopRefresh(e);
		}

		if (refreshException != null) {
			lastResult = new Status(IStatus.WARNING, Collaborator.ID, 0, "Could not connect to server to run " + getName(), refreshException);
			// Other plugin jobs share JOB_FAMILY; the instanceof check limits this to refresh
			// jobs, and the job itself is skipped because its status was already set above.
			for (Job job : getJobManager().find( Collaborator.JOB_FAMILY))
	        {
				if (job != this && job instanceof RefreshJob)
				{
					RefreshJob refreshJob = (RefreshJob) job;
	        		refreshJob.lastResult = new Status(IStatus.WARNING, Collaborator.ID, 0, "Could not connect to server to run " + refreshJob.getName(), refreshException);
					// After a network error every job stays alive; any other connectivity error or
					// a cancellation stops all the others, and this job stops below.
					if (stopRefresh)
						refreshJob.stop();
				}
	        }
		}

		// Reschedules only when the job is not cancelled, not stopping, and the subclass allows
		// it; after a network error, for example, it still reschedules at the normal interval.
		if (!monitor.isCanceled() && !stopRefresh && shouldReschedule()) {
			schedule(getRefreshIntervalMillis());
		}
		else {
			stop();
		}
		return lastResult;
	}

	private boolean shouldStopRefresh(Exception e)
    {
	    if (e instanceof CollabClientServerConnectivityException)
	    {
            CollabClientServerConnectivityException ce = (CollabClientServerConnectivityException) e;
            if (ce.getErrorType() == CollabClientServerConnectivityException.ConnectionErrorType.NETWORK_CONNECTION_ERROR)
                return false; // keep on trying until the network is available again
	    }
	    
	    // Cancellations and connectivity errors of any other type end the refresh cycle.
	    return true;
	}

	protected abstract IStatus doRun(IProgressMonitor monitor) throws CollabClientServerConnectivityException;

	public IStatus getLastResult() {
		return lastResult;
	}

	@Override
	public boolean belongsTo(Object family) {
	    return family == Collaborator.JOB_FAMILY;
	}
}
