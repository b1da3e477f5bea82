/*
 * Builds a four-page wizard in the order changes selection, review, supporting documents and
 * confirmation. On finish, it gets the change adapter from the changes page, asks for confirmation
 * when neither changes nor supporting documents are selected, and then schedules the review job
 * built by the review page. The review page is public because changes pages read the chosen review
 * through it.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.jobs.AddToReviewJob;
import com.welvitro.collaborator.scm.IScmChangeAdapter;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;

public class AddToReviewWizard extends Wizard {
    private IJobChangeListener jobListener;
    /**
     * AbstractFileChangesSelectionPage casts its wizard to this class and reads the chosen review
     * from this field.
     */
    public final ReviewPage reviewPage;
    protected IChangesSelectionPage changesPage;
    protected SupportingDocumentsSelectionPage supportingDocumentsPage;
    protected ConfirmationPage confirmationPage;

    public AddToReviewWizard(String titlePrefix, IChangesSelectionPage changesPage) {
        setWindowTitle(titlePrefix + " to Review");
        this.changesPage = changesPage;
        reviewPage = new ReviewPage();
        // With a null changes page, no review title is suggested.
        if (changesPage != null) {
            reviewPage.suggestReviewTitle(changesPage.getSuggestedNewReviewTitle());
        }
        setDefaultPageImageDescriptor(CollaboratorUI.getImageDescriptor(Constants.IMG_NEW_REVIEW_WIZARD));
        setHelpAvailable(false);
        setNeedsProgressMonitor(true);

        setDialogSettings(CollaboratorUI.getDialogSettings());
    }

    public void dispose() {
        super.dispose();
        // The dialog settings installed in the constructor are saved here when the wizard closes.
        CollaboratorUI.saveDialogSettings();
    }

    public void setJobListener(IJobChangeListener jobListener) {
        this.jobListener = jobListener;
    }

    public void addPages() {
        addChangesPage();
        addPage(reviewPage);
        supportingDocumentsPage = new SupportingDocumentsSelectionPage();
        addPage(supportingDocumentsPage);
        confirmationPage = new ConfirmationPage(this);
        addPage(confirmationPage);
    }

    protected void addChangesPage() {
        addPage(changesPage);
    }

    /**
     * Returning false keeps the wizard open: this happens when the adapter cannot be built or the
     * user declines the empty-review warning.
     */
    public boolean performFinish() {
        IScmChangeAdapter selectedChangesAdapter;
        try {
            selectedChangesAdapter = changesPage.getSelectedChangesAdapter();
        }
        catch (ScmCommunicationException e) {
            CollaboratorUI.openError(getShell(), "Could not finish Add to Review Wizard", e,  false, true);
            return false;
        }

        List<File> supportingDocuments = supportingDocumentsPage.getSupportingDocuments();

        if (selectedChangesAdapter.isEmpty() && supportingDocuments.isEmpty()) {
            String reviewContentsLabel = selectedChangesAdapter.getDisplayLabel();
            boolean areYouSure = new MessageDialog(getShell(), "Warning: No " + reviewContentsLabel  + " Selected", null,
                "You have not selected any " + reviewContentsLabel +" to add to this Review.  Do you want to continue?",
                MessageDialog.WARNING, new String[] { "Yes", "No" }, 1).open() == 0;

            if (!areYouSure){
                return false;
            }
        }

        AddToReviewJob job = reviewPage.getReviewJob(selectedChangesAdapter, supportingDocuments);
        // The listener is attached before schedule, so it can receive every event of the job.
        if (jobListener != null) {
            job.addJobChangeListener(jobListener);
        }
        job.schedule();

        return true;
    }
}
