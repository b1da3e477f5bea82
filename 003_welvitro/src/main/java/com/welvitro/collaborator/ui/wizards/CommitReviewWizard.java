/*
 * Single-page wizard that, on finish, optionally commits a review's contents to the SCM and then
 * dismisses the commit to-do for that review. The page supplies the comment, the record-only flag
 * and the commit data. performFinish runs the work in the container's forked progress thread and
 * turns any client failure into an error dialog that keeps the wizard open.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.CommandCommit;
import com.welvitro.collaborator.JsonBatchCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.ui.CollaboratorUI;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;

public class CommitReviewWizard extends Wizard
{
	private final int reviewId;
	private final IScmOptions options;
	private CommitReviewWizardPage page;


	public CommitReviewWizard( int reviewId, String reviewText, IScmOptions options )
	{
		this.reviewId = reviewId;
		this.options = options;

		setWindowTitle( "Commit Changes for " + reviewText );
		setHelpAvailable( false );
		// Required so that getContainer().run in performFinish can show progress.
		setNeedsProgressMonitor( true );
	}

	@Override
	public void addPages()
	{
		page = new CommitReviewWizardPage( reviewId, false, options );
		addPage( page );
	}

	@Override
	public boolean performFinish()
	{
		// Page values are copied into finals here, before the run, so the background runnable
		// works only on these copies.
		final String comment = page.getComment();
		final boolean recordOnly = page.isDismissOnly();
		final CommandCommit.CommitData commitData = page.getCommitData();

		final int reviewId = this.reviewId;

		try
		{
			getContainer().run( true, false, new IRunnableWithProgress()
			{
				public void run( IProgressMonitor monitor ) throws InvocationTargetException
				{
					try
					{
						// Record-only skips the SCM commit, but the to-do is dismissed either way.
						if( !recordOnly )
							CommandCommit.commitReviewContents( commitData, comment, monitor );

						JsonBatchCommand jsonBatchCommand = new JsonBatchCommand();
						CollaboratorJsonApi jsonApi = jsonBatchCommand.getCollaboratorJsonApi();
						jsonApi.userApi().dismissCommitTodo( reviewId );
					}
					catch( CollabClientException e )
					{
						// The failure is wrapped so it crosses the run boundary, and the outer
						// catch unwraps it for the error dialog.
						throw new InvocationTargetException( e );
					}
				}
			} );
		}
		catch( InvocationTargetException e )
		{
			CollaboratorUI.openError( getShell(), "Error while executing commit", e.getTargetException(), false, true );
			// Returning false keeps the wizard open after the error.
			return false;
		}
		catch( InterruptedException e )
		{
			CollaboratorUI.openError( getShell(), "Interruption while executing commit", e, false, false );
			return false;
		}

		return true;
	}
}
