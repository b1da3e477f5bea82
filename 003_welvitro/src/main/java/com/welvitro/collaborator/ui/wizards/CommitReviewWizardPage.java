/*
 * Shows a commit log message page for a review, with a checkbox to only dismiss the action item
 * instead of committing. Building the control leaves the page incomplete and the comment box
 * read-only. It then starts a background task through the hosting ProgressWizardDialog, so the
 * page must live in that dialog. The task loads the review and its changelists through the JSON
 * API and builds the commit data. Back on the UI thread it fills in the default comment, sets the
 * title and marks the page complete. If loading fails, an error dialog opens and the page stays
 * incomplete.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.CollabClientRuntimeException;
import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.CommandCommit;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.collaborator.JsonBatchCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.materials.ReviewChangelist;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.ModalAskUser;
import com.welvitro.swt.RightSizeText;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class CommitReviewWizardPage extends WizardPage
{
	private final int reviewId;
	private final IScmOptions options;
	private final boolean defaultDismissOnly;
	private RightSizeText commentText;
	private Button dismissOnlyBox;
	private CommandCommit.CommitData commitData;
	
	public CommitReviewWizardPage( int reviewId, boolean defaultDismissOnly, IScmOptions options )
	{
		super( "commitReviewPage" );
		setDescription( "Please enter a log message" );
		this.reviewId = reviewId;
		this.options = options;
		this.defaultDismissOnly = defaultDismissOnly;
	}

	public boolean isDismissOnly()
	{
		return dismissOnlyBox.getSelection();
	}

	public String getComment()
	{
		return commentText.getText();
	}
		
	public CommandCommit.CommitData getCommitData()
	{
		// commitData is filled on the background thread and the page is marked complete only after
		// it is built, so this check keeps callers from reading a value that is still missing or
		// was never loaded.
		if( !isPageComplete() )
			throw new IllegalStateException( "Do not have commit data until page complete" );
		return commitData;
	}
	
	public void createControl( Composite parent )
	{
		final Composite composite = new Composite( parent, SWT.NONE );
		GridData compositeLayoutData = new GridData();
		compositeLayoutData.grabExcessHorizontalSpace = true;
		compositeLayoutData.grabExcessVerticalSpace = true;
		compositeLayoutData.horizontalAlignment = GridData.FILL;
		compositeLayoutData.verticalAlignment = GridData.FILL;
		composite.setLayoutData( compositeLayoutData );

		GridLayout compositeLayout = new GridLayout();
		composite.setLayout( compositeLayout );
		setControl( composite );
					
		dismissOnlyBox = new Button( composite, SWT.CHECK );
		GridData dismissLayoutData = new GridData();
		dismissLayoutData.grabExcessHorizontalSpace = true;
		dismissLayoutData.grabExcessVerticalSpace = false;
		dismissLayoutData.horizontalAlignment = GridData.FILL;
		dismissLayoutData.verticalAlignment = GridData.BEGINNING;
		dismissOnlyBox.setLayoutData( dismissLayoutData );
		dismissOnlyBox.setText( "Only dismiss Action Item (do not attempt to commit)" );
		dismissOnlyBox.setSelection( defaultDismissOnly );
		// setSelection above fires no selection event, so this listener only runs on user clicks,
		// by which time commentText has been assigned further down.
		dismissOnlyBox.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				commentText.setEnabled( !isDismissOnly() );
			}
		} );
			
		commentText = new RightSizeText( composite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER );
		GridData commentLayoutData = new GridData();
		commentLayoutData.grabExcessHorizontalSpace = true;
		commentLayoutData.grabExcessVerticalSpace = true;
		commentLayoutData.horizontalAlignment = GridData.FILL;
		commentLayoutData.verticalAlignment = GridData.FILL;
		commentText.setLayoutData( commentLayoutData );
		commentText.forceFocus();

		// Until loading finishes, the wizard cannot be finished and the user cannot type a message
		// that the default comment would overwrite.
		setPageComplete( false );
		commentText.setEditable( false );
		
		
		( ( ProgressWizardDialog )getContainer() ).runAsync( new ProgressWizardDialog.ISimpleRunnableWithProgress()
		{	
			public void run( IProgressMonitor monitor )
			{
				// Of the 6 units, 1 is reported once the review is loaded and 4 are handed to the
				// sub-monitor that builds the commit data.
				monitor.beginTask( "Initializing", 6 );
				Exception ex = null;
				ReviewInfo reviewInfo = null;
				try
				{
					monitor.subTask( "Connecting to " + Product.current.getProductName() + " Server" );
					monitor.subTask( "Loading Review #" + reviewId );
					JsonBatchCommand jsonBatchCommand = new JsonBatchCommand();
					CollaboratorJsonApi jsonApi = jsonBatchCommand.getCollaboratorJsonApi();
					reviewInfo = jsonApi.reviewApi().utilitiesApi().findReviewById( reviewId );
					HasReviewId reviewIdRequest = JsonUtils.create( HasReviewId.class );
					reviewIdRequest.setReviewId( reviewId );
					List<ReviewChangelist> reviewChangelists = jsonApi.reviewApi().reviewMaterialsApi().getVersions( reviewId );
					
					monitor.worked( 1 );
					monitor.subTask( "Loading commit data" );
					commitData = CommandCommit.buildCommitDataJson( options, new ModalAskUser( getShell() ), reviewInfo, reviewChangelists, 
							false, new SubProgressMonitor( monitor, 4 ) );
				}
				catch( CollabClientRuntimeException e )
				{
					ex = e;
				}
				catch( CollabClientException e )
				{
					ex = e;
				}

				// Both exception types take this path: the error is shown and the method returns
				// before the page is marked complete, so getCommitData keeps throwing.
				if( ex != null )
				{
					CollaboratorUI.openError( getShell(), "Error initializing Commit page", ex, false, true );
					return;
				}

				// Both values are computed on the worker thread and captured as finals for the UI
				// runnable below.
				final String comment = commitData.calculateDefaultComment();
				final String title = reviewInfo.getDisplayText();
				// SWT widgets may only be touched on the UI thread; syncExec also blocks the
				// worker until the update is done.
				Display.getDefault().syncExec( new Runnable()
				{
					
					public void run()
					{
						// The wizard may have been closed while loading ran, and updating disposed
						// widgets would throw.
						if( composite.isDisposed() )
							return;
						// A null default comment is shown as empty text.
						commentText.setText( StringUtils.defaultString( comment ) );
						commentText.setEditable( true );
						setTitle( title );
						setPageComplete( true );
					}
				} );
			}
		} );
	}

	
}
