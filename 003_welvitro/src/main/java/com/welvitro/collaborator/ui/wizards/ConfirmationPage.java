/*
 * Shows the summary step of the add-to-review wizard. Each time the page is shown, it copies the
 * review title from the review page, the label and contents of the selected changes, and a count
 * of supporting documents into the fields of a ConfirmationBlock.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.scm.IScmChangeAdapter;
import com.welvitro.collaborator.ui.CollaboratorUI;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ConfirmationPage extends WizardPage
{

	private AddToReviewWizard wizard;
	private ConfirmationBlock block;

	public ConfirmationPage( AddToReviewWizard wizard )
	{
		super( "summaryPage", "Summary", null );
		setDescription( "The following files and supporting documents will be added to the Review:" );
		this.wizard = wizard;
	}

	public void createControl( Composite parent )
	{
		block = new ConfirmationBlock( parent, SWT.NONE );
		setControl( block );
	}
	
	@Override
	public void setVisible( boolean visible )
	{
		// The fields are refilled on every visibility change, so they reflect any edits made on
		// the earlier pages.
		super.setVisible( visible );

		block.reviewText.setText( wizard.reviewPage.getReviewTitle() );
		
		
		
		try
		{
			IScmChangeAdapter scmChangeAdapter = wizard.changesPage.getSelectedChangesAdapter();
			block.changeLabel.setText( scmChangeAdapter.getDisplayLabel() + ":" );
			block.changeText.setText( scmChangeAdapter.getDisplayContents() );
		}
		catch( ScmCommunicationException e )
		{
			// On an SCM failure the change fields keep their previous text, but the document count
			// below is still filled in.
			CollaboratorUI.openError( getShell(), "Error with changes page", e, false, true );
		}
		
		List docs = wizard.supportingDocumentsPage.getSupportingDocuments();
		
		// For example, a null list gives "0", one document gives "1 document" and three give "3
		// documents".
		block.supportingDocumentsText.setText( ( docs == null ? "0" : ( "" + docs.size() + " document" + ( docs.size() == 1 ? "" : "s" ) ) ) );
		
		// A fresh layout lets the block resize to fit the new text.
		block.layout();
	}
}
