/*
 * Runs client commands against one fixed review in a workbench site. Each command is bound to the
 * review when its type allows it. It is then sent to the server together with a second command
 * that restarts the refresh jobs of that review's job family, so views showing the review pick up
 * the change.
 */
package com.welvitro.collaborator.ui;

import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.jobs.ClientModelRefreshJob;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbenchSite;

public class ReviewCommandRunner implements ICommandRunner
{
	private final int reviewId;
	private final IWorkbenchSite site;

	public ReviewCommandRunner( int reviewId, IWorkbenchSite site )
	{
		this.reviewId = reviewId;
		this.site = site;
	}

	@Override
	public void run( Command command, boolean async )
	{
		execute( command, async );
	}

	/**
	 * Runs the command as {@link #run(Command, boolean)} does.
	 *
	 * @return whether it ran, when it waits for it (false when the server refused it, which the user
	 *         was told); true when async
	 */
	public boolean execute( Command command, boolean async )
	{
		// Only commands about an existing review take a reference; other commands run unchanged,
		// though the refresh step still follows them.
		if( command instanceof AbstractExistingReviewCommand )
		{
			((AbstractExistingReviewCommand)command).setReviewRef( new ReviewRefBySpec( Integer.toString( reviewId ) ) );
		}

		List<Command> commands = Arrays.asList( command, new Command()
		{
			@Override
			protected void executeJson( IProgressMonitor monitor ) throws CollabClientException
			{
				for( Job job : Job.getJobManager().find( ClientModelRefreshJob.getReviewFamily( reviewId ) ) )
				{
					// The cast assumes that every job in the review's family is a
					// ClientModelRefreshJob.
					ClientModelRefreshJob reviewRelatedJob = (ClientModelRefreshJob)job;
					reviewRelatedJob.registerActivity();
					reviewRelatedJob.start();
				}
			}
		} );

		return CollaboratorUI.executeServerCommands( commands, site, async );
	}
}
