/*
 * Periodically refreshes one review file from the server and keeps action items current as its
 * conversations change. The constructor hooks listeners onto the file, so new conversations, new
 * comments and read-state changes each call AbstractActionItemsRefreshJob.refreshActionItems. Each
 * run updates the file through the JSON handler and maps failures to statuses, rethrowing
 * connectivity errors so RefreshJob.run can decide whether to keep retrying. The job also belongs
 * to its review's family, which lets callers find every file job of one review.
 */
package com.welvitro.collaborator.jobs;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class FileRefreshJob extends ClientModelRefreshJob {
	private final IReviewFile file;
	private final Executor updateExecutor;
	private final Object family;

	public FileRefreshJob(IReviewFile file, Executor updateExecutor) {
		super(file.getName());
		this.file = file;
		this.updateExecutor = updateExecutor;
		// Built once; belongsTo compares with equals because getReviewFamily returns a new object
		// on each call.
		this.family = getReviewFamily(file.getReviewId());
		addRefreshActionItemsListeners(file);
	}

	private void addRefreshActionItemsListeners(IReviewFile file) {
		ConversationProviderAdapter convoProviderListener = new ConversationProviderAdapter() {
			// One listener instance is shared by every conversation of this file.
			private final IConversationListener convoListener = new ConversationAdapter() {
				@Override
				public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments) {
					AbstractActionItemsRefreshJob.refreshActionItems();
				}

				@Override
				public void isReadChanged(IConversation conversation,boolean isRead) {
					AbstractActionItemsRefreshJob.refreshActionItems();
				}


			};

			@Override
			public void conversationsAdded(IConversationProvider conversationProvider, ArrayList<? extends IConversation> newConversations) {
				for (IConversation convo : newConversations) {
					// Newly added conversations get the comment listener, so their later comments
					// and read changes also trigger a refresh.
					convo.addConversationListener(convoListener);
					ConversationAdapter.init(convo, convoListener);
				}
				AbstractActionItemsRefreshJob.refreshActionItems();

			}
		};

		file.addConversationProviderListener(convoProviderListener);
		ConversationProviderAdapter.init(file, convoProviderListener);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws CollabClientServerConnectivityException {
		try {
			// The file must be a DMReviewFile, or this cast throws.
			JsonAPIHandler.updateReviewFile(( DMReviewFile) file, updateExecutor, true);
		}
		catch (ReviewAccessException e) {
			return new Status(IStatus.ERROR, Collaborator.ID, "No longer allowed to access Review #" + file.getReviewId() + ": " + e.getMessage(), e);
		}
		catch (NoLicenseAvailableException e) {
			return new Status(IStatus.ERROR, Collaborator.ID, e.getMessage(), e);
		}
		catch (CollabClientServerConnectivityException e) {
			// Rethrown so that RefreshJob.run can put a warning on all refresh jobs and decide
			// whether to stop them.
			throw e;
		}
		catch (CollabClientException e) {
			// Other client errors and parse errors are logged and reported as a warning that the
			// file left the review; because nothing is thrown, the job still reschedules.
			Collaborator.log(e);
			return new Status(IStatus.WARNING, Collaborator.ID, "File " + file.getName() + " removed from Review", e);
		}
		catch (ParseException e) {
			Collaborator.log(e);
			return new Status(IStatus.WARNING, Collaborator.ID, "File " + file.getName() + " removed from Review", e);
		}
		// Activity is cleared only after a successful update; every error return leaves it
		// unchanged.
		active = false;
		return Status.OK_STATUS;
	}

	// the file's refresh interval is given in seconds
	@Override
	protected long getRefreshIntervalMillis()	{
		// For example, 30 seconds gives 30000 ms; the long literal makes the product a long.
		return file.getRefreshInterval() * 1000L;
	}

	@Override
	public boolean belongsTo(Object otherFamily){
		return super.belongsTo(otherFamily) || family.equals(otherFamily);
	}
}
