package com.welvitro.collaborator.ui.wizards;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.scm.IScmChangeAdapter;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * Page of a wizard that lets the user choose which SCM changes to upload for review.
 */
public interface IChangesSelectionPage extends IWizardPage
{
	/**
	 * Get a suggested title for a new review based on the current SCM selection, or null if no suggestions.
	 */
	public String getSuggestedNewReviewTitle();

    /**
     * Get the currently-selected changes, as an {@link IScmChangeAdapter}.
     */
    public IScmChangeAdapter getSelectedChangesAdapter() throws ScmCommunicationException;
}
