/*
 * Periodically refreshes one review's summary from the server and keeps the action-items list in
 * step with it. The constructor names the job after the review, derives a per-review job family
 * and attaches listeners to the review's phase, participant state, conversations, comments and
 * files, each of which asks AbstractActionItemsRefreshJob to refresh. Each run pushes the review
 * through JsonAPIHandler.updateReviewSummary together with the per-material consolidation
 * overrides kept in this job, and turns server failures into Status values.
 * setConsolidationMethodAndRefresh changes an override and starts another run.
 */
package com.welvitro.collaborator.jobs;

import com.google.common.collect.Maps;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ReviewParticipantHelper;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CommentAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryFileAdapter;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.JsonAPIHandler;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ReviewRefreshJob extends ClientModelRefreshJob
{
	/**
	 * The review this job updates in place; doRun casts it to DMReviewSummary, so any other
	 * implementation fails with ClassCastException when the job runs.
	 */
	private final IReviewSummary reviewSummary;
	/**
	 * Consolidation overrides keyed by SCM material id; only methods that differ from the
	 * material's default are kept, and the map persists across runs so every later refresh sends
	 * the same overrides.
	 */
	private final Map<String, ScmConsolidationMethod> consolidationMethods = Maps.newHashMap();

	private final Executor updateExecutor;
	/**
	 * Per-review family from getReviewFamily, checked in belongsTo so that jobs for one review can
	 * be found or cancelled together through the Eclipse job manager.
	 */
	private final Object family;

	public ReviewRefreshJob( IReviewSummary reviewSummary, IClientSystemGlobals clientSystemGlobals, Executor updateExecutor )
	{
		super( reviewSummary.getName() );

		this.reviewSummary = reviewSummary;
		this.updateExecutor = updateExecutor;

		family = getReviewFamily(reviewSummary.getReviewId());
		addRefreshActionItemsListeners(reviewSummary, clientSystemGlobals.getSelf());
	}

	/**
	 * Called once, from the constructor; every listener only triggers an action-items refresh, so
	 * a change in review data that may alter what the current user has to act on re-evaluates that
	 * list. The conversation, comment and file listeners are attached through
	 * ReviewSummaryAdapter.allHelper chains rather than to single objects.
	 */
	private void addRefreshActionItemsListeners(final IReviewSummary reviewSummary, IUser currentUser ) {
		reviewSummary.getMovingOn().addMovingOnListener(new ReviewMovingOnAdapter() {
			@Override
			public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
				AbstractActionItemsRefreshJob.refreshActionItems();
			}
		});

		// The helper is built with the current user taken from clientSystemGlobals.
		reviewSummary.addReviewSummaryListener(new ReviewParticipantHelper(currentUser) {
			@Override
			public void stateChanged(AssignmentState state) {
				AbstractActionItemsRefreshJob.refreshActionItems();
			}
		});

		ReviewSummaryAdapter.allHelper(reviewSummary).allConversations().addConversationListener(new ConversationAdapter() {
			@Override
			public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> addedComments) {
				AbstractActionItemsRefreshJob.refreshActionItems();
			}
		}, false);

		ReviewSummaryAdapter.allHelper(reviewSummary).allConversations().allComments().addCommentListener(new CommentAdapter() {
			@Override
			public void markedRead(IComment comment) {
				AbstractActionItemsRefreshJob.refreshActionItems();
			}
		}, false);
		ReviewSummaryAdapter.allHelper(reviewSummary).allMaterials().allChangelists().allFiles().addReviewSummaryFileListener(new ReviewSummaryFileAdapter() {
			@Override
			public void conversationsAdded(IReviewSummaryFile file, ArrayList<? extends IConversationSummary> addedConversations) {
				AbstractActionItemsRefreshJob.refreshActionItems();
			}
		}, false);
		ReviewSummaryAdapter.allHelper(reviewSummary).allMaterials().allChangelists().allFiles().allConversations().addConversationSummaryListener(new ConversationSummaryAdapter() {
			@Override
			public void stateChanged(IConversationSummary conversation, UserThreadState state) {
				AbstractActionItemsRefreshJob.refreshActionItems();
			}

			@Override
			public void unreadStateChanged(IConversationSummary conversation, boolean newUnreadState) {
				AbstractActionItemsRefreshJob.refreshActionItems();
			}
		}, false);
	}

	@Override
	protected IStatus doRun( IProgressMonitor progressMonitor ) throws CollabClientServerConnectivityException
	{
		try
		{
			// Sends the current consolidation overrides with the update, so choices made through
			// setConsolidationMethodAndRefresh take effect on this run.
			JsonAPIHandler.updateReviewSummary((DMReviewSummary) reviewSummary, consolidationMethods, updateExecutor, true);
		}
		catch( ReviewAccessException e )
		{
			// Losing access ends the run with ERROR and the review id in the message, e.g. "No
			// longer allowed to access Review #42: " followed by the exception message.
			return new Status( IStatus.ERROR, Collaborator.ID, "No longer allowed to access Review #" +
					reviewSummary.getReviewId() + ": " + e.getMessage(), e );
		}
		catch( NoLicenseAvailableException e )
		{
			return new Status( IStatus.ERROR, Collaborator.ID, e.getMessage(), e );
		}
		catch( CollabClientServerConnectivityException e )
		{
			// Rethrown rather than turned into a Status, matching the throws clause; it is caught
			// ahead of the general CollabClientException handler, so that handler never absorbs
			// it.
			throw e;
		}
		catch( CollabClientException e )
		{
			// Other client errors, and server data that cannot be parsed, are both logged and
			// reported as a WARNING that the review was deleted, not as an ERROR.
			Collaborator.log( e );
			return new Status( IStatus.WARNING, Collaborator.ID,
					"Review " + reviewSummary.getReviewId() + " deleted", e );
		}
		catch( ParseException e )
		{
			Collaborator.log( e );
			return new Status( IStatus.WARNING, Collaborator.ID,
					"Review " + reviewSummary.getReviewId() + " deleted", e );
		}

		// Reached only when the update succeeded; every failure path above returns or throws first
		// and leaves active unchanged.
		active = false;
		return Status.OK_STATUS;
	}

	@Override
	protected long getRefreshIntervalMillis()
	{
		// The review's interval is in seconds; the 1000L literal makes the product a long, e.g.
		// 300 becomes 300000 ms.
		return reviewSummary.getRefreshInterval() * 1000L;
	}

	public void setConsolidationMethodAndRefresh(IScmMaterials scmMaterial, ScmConsolidationMethod newConsolidationMethod )
	{
		// The material id keys the override map, so choosing the default again for a material
		// drops its earlier override.
		String id = scmMaterial.getId();

		// Only non-default methods need to be passed to the update
		if( scmMaterial.getDefaultConsolidationMethod() == newConsolidationMethod )
			consolidationMethods.remove( id );
		else
			consolidationMethods.put( id, newConsolidationMethod );

		// Calls the inherited start(), so the changed overrides are sent through doRun.
		start();
	}

	@Override
	public boolean belongsTo( Object family )
	{
		// Matches either a family the superclass recognises or this review's own family object,
		// compared with equals.
		return super.belongsTo( family ) || this.family.equals( family );
	}
}
