/*
 * Lets the user either start a new review with a title or add to an existing review chosen from a
 * server list. Each time the page is shown, it queues a login on the dialog's worker, resolves an
 * optional review spec to a review, and preselects that review on the UI thread. Switching to the
 * existing mode reloads the list the same way, in the background. validate updates the message and
 * page completion, but does nothing until both the controls and the login result exist.
 * getReviewJob turns the chosen mode into a new-review or existing-review job. The container must
 * be a ProgressWizardDialog, since runAsync is reached through a cast.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.CollabClientRuntimeException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.JsonBatchCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.jobs.AddToExistingReviewJob;
import com.welvitro.collaborator.jobs.AddToNewReviewJob;
import com.welvitro.collaborator.jobs.AddToReviewJob;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByScmChangelistRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewsFindResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.collaborator.scm.IScmChangeAdapter;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.UIName;
import com.welvitro.swt.SwtUtils;
import com.welvitro.util.NumberUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;

public class ReviewPage extends WizardPage {
	/**
	 * Null until createControl, and every accessor returns null while it is.
	 */
	private ReviewBlock block = null;
	/**
	 * Set by the background login; while it is null, validate returns early and the page stays
	 * incomplete.
	 */
	private UserInfo userInfo = null;
	/**
	 * Read in setVisible: "new" and "ask" give no preselection, "last" gives the stored last
	 * review, and anything else must parse as an integer id.
	 */
	private String reviewSpec;
	private String suggestedNewReviewTitle;

	public ReviewPage() {
		super("review", "Select a Review", null);
		setPageComplete(false);
	}

	public void setReviewSpec(String reviewSpec) {
		this.reviewSpec = reviewSpec;
	}

	/**
	 * Example: "Fix\r\nbug" becomes "Fixbug", and a 300-character title is cut to 252 characters
	 * plus "...". The text field is filled only when it is blank, so a title the user typed is
	 * never overwritten.
	 */
	public void suggestReviewTitle(String title) {
		//remove newlines
		title = StringUtils.replaceChars(title, "\r\n", "");
		//limit to 255 characters
		title = StringUtils.abbreviate(title, 255);

		suggestedNewReviewTitle = title;
		// Before createControl the title is only stored; createControl applies it later.
		if (block != null && StringUtils.isBlank(block.titleText.getText())) {
			block.titleText.setText(StringUtils.defaultString(suggestedNewReviewTitle));
			block.titleText.selectAll();
			validate();
		}
	}

	public void createControl(Composite parent) {
		block = new ReviewBlock(parent, SWT.NONE);
		SwtUtils.setName(block.newReviewRadioButton, UIName.WIZARD_REVIEW_PAGE_NEW_REVIEW_TOGGLE);
		SwtUtils.setName(block.titleText, UIName.WIZARD_REVIEW_PAGE_TITLE);
		SwtUtils.setName(block.existingReviewRadioButton, UIName.WIZARD_REVIEW_PAGE_EXISTING_REVIEW_TOGGLE);
		SwtUtils.setName(block.reviewList,  UIName.WIZARD_REVIEW_PAGE_EXISTING_REVIEWS);
		SwtUtils.setName(block.refreshReviewsButton, UIName.WIZARD_REVIEW_PAGE_REFRESH_REVIEWS);

		// Set title to the suggested title
		suggestReviewTitle(suggestedNewReviewTitle);

		block.titleText.setTextLimit(255);

		SelectionListener radioListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// SWT sends selection events to both the radio button turned off and the one
				// turned on; only the newly selected one goes on, so each switch is handled once.
				if (!((Button) e.widget).getSelection()) return;
				radioSelectionChanged();
			}
		};
		block.newReviewRadioButton.addSelectionListener(radioListener);
		block.existingReviewRadioButton.addSelectionListener(radioListener);

		block.titleText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		// Stays disabled until the existing-review mode is chosen.
		block.refreshReviewsButton.setEnabled(false);
		block.refreshReviewsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refreshReviews();
			}
		});
		block.reviewListViewer.getList().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});

		block.reviewListViewer.setContentProvider(new ArrayContentProvider());
		block.reviewListViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((ReviewInfo)element).getDisplayText();
			}
		});

		block.existingReviewRadioButton.setText("Add to Existing Review (select to load list from server)");

		setControl(block);
		// A programmatic setSelection fires no selection event, so radioSelectionChanged is called
		// directly.
		block.newReviewRadioButton.setSelection(true);
		radioSelectionChanged();
		validate();
	}

	private void radioSelectionChanged() {
		boolean isNew = block.newReviewRadioButton.getSelection();

		block.titleLabel.setEnabled(isNew);
		block.titleText.setEnabled(isNew);

		block.existingReviewListLabel.setEnabled(!isNew);
		block.refreshReviewsButton.setEnabled(!isNew);
		block.reviewList.setEnabled(!isNew);
		ScrollBar horizontalBar = block.reviewList.getHorizontalBar();
		if (horizontalBar != null) {
			horizontalBar.setEnabled(!isNew);
		}
		ScrollBar verticalBar = block.reviewList.getVerticalBar();
		if (verticalBar != null) {
			verticalBar.setEnabled(!isNew);
		}

		if (isNew) {
			block.titleText.setFocus();
		} else {
			block.reviewList.setFocus();
		}

		// Every switch to the existing mode reloads the list from the server.
		if (!isNew) {
			block.existingReviewRadioButton.setText("Add to Existing Review");
			refreshReviews();
		}

		validate();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Runs on every showing, so the login and spec lookup repeat each time the user returns to
		// this page.
		if (visible) {
			((ProgressWizardDialog) getContainer()).runAsync(new ProgressWizardDialog.ISimpleRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					monitor.beginTask("Connecting to " + Product.current.getProductName() + " Server", 100);

					monitor.subTask("Logging in to Server");
					try {
						userInfo = Collaborator.jsonLogin();
					}
					catch (CollabClientRuntimeException e) {
						CollaboratorUI.openError(getWizard().getContainer().getShell(), "Error logging in to " + Product.current.getProductName() + " Server", e, true, false);
						// On login failure nothing is changed in the UI, and monitor.done is
						// skipped.
						return;
					}
					monitor.worked(20);

					final ReviewInfo reviewInfoInUI;
					ReviewInfo reviewInfo = null;
					if (reviewSpec != null) {
						int reviewId;
						if ("new".equals(reviewSpec)) {
							reviewId = -1;
						} else if ("ask".equals(reviewSpec)) {
							reviewId = -1;
						} else if ("last".equals(reviewSpec)) {
							reviewId = ConfigUtils.getLastReview();
						} else {
							// Example: "42" gives 42, while "abc" falls back to -1 and shows an
							// error.
							reviewId = NumberUtils.parseInteger(reviewSpec, -1);
							if (reviewId == -1) {
								CollaboratorUI.openError(getShell(), "'" + reviewSpec + "' is not a valid Review specification - Must be either an integer review-id, 'new', 'ask', or 'last'", null, false, false);
							}
						}
						if (reviewId != -1) {
							try {
								JsonBatchCommand jsonBatchCommand = new JsonBatchCommand();
								CollaboratorJsonApi jsonApi = jsonBatchCommand.getCollaboratorJsonApi();

								reviewInfo = jsonApi.reviewApi().utilitiesApi().findReviewById(reviewId);
								if (reviewInfo == null) {
									CollaboratorUI.openError(getShell(), "Review '" + reviewId + "' does not exist", null, false, false);
								}
							} catch (CollabClientException e) {
								CollaboratorUI.openError(getWizard().getContainer().getShell(), "Error logging in to " + Product.current.getProductName() + " Server", e, true, false);
							}
						} else {
							reviewInfo = null;
						}
					}
					// Copied into a final local so the anonymous Runnable below can read it.
					reviewInfoInUI = reviewInfo;

					// syncExec blocks the worker until the UI update ends, so monitor.done comes
					// after it.
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							// The dialog may have closed while the worker was talking to the
							// server.
							if (block.isDisposed()) {
								return;
							}
							block.newReviewRadioButton.setEnabled(true);
							block.existingReviewRadioButton.setEnabled(true);
							if (reviewInfoInUI != null) {
								// Seeds the list with this one review only when no list has loaded
								// yet, so a fuller list is not replaced.
								if (block.reviewListViewer.getInput() == null) {
									block.reviewListViewer.setInput(Collections.singletonList(reviewInfoInUI));
								}
								block.reviewListViewer.setSelection(new StructuredSelection(reviewInfoInUI));
								block.newReviewRadioButton.setSelection(false);
								block.existingReviewRadioButton.setSelection(true);
								// Called directly because setSelection fires no event; this also
								// starts refreshReviews, which saves this selection and restores
								// it after the reload.
								radioSelectionChanged();
							}
							validate();
						}
					});

					monitor.done();
				}
			});
		}
	}

	private void refreshReviews() {
		// Re-enabled only in the UI callback once the load finishes, so loads cannot overlap from
		// this button.
		block.refreshReviewsButton.setEnabled(false);
		// Saved so that the selection can be restored once the new list arrives.
		final ReviewInfo selection = SwtUtils.getSelection(block.reviewListViewer.getSelection(), ReviewInfo.class);
		// Clearing the input empties the selection, so the validate call below marks the page
		// incomplete while the list loads.
		block.reviewListViewer.setInput(null);
		validate();

		((ProgressWizardDialog) getContainer()).runAsync(new ProgressWizardDialog.ISimpleRunnableWithProgress() {

			public void run(IProgressMonitor monitor) {
				List<ReviewInfo> reviewInfos = null;
				monitor.beginTask("Loading existing Reviews", IProgressMonitor.UNKNOWN);
				try {
					JsonBatchCommand jsonBatchCommand = new JsonBatchCommand();

					ReviewsFindByScmChangelistRequest request = JsonUtils.create(ReviewsFindByScmChangelistRequest.class);
					request.setScmId(null);

					CollaboratorJsonApi jsonApi = jsonBatchCommand.getCollaboratorJsonApi();
					ReviewsFindResponse response = jsonApi.reviewApi().utilitiesApi().getReviewsCanUploadChangelists(request);

					reviewInfos = response.getReviews();
				} catch (CollabClientException e) {
					// An authentication failure is replaced by a message that tells the user how
					// to log in again.
					if (e.getMessage().contains("Errors found:") && e.getMessage().contains("InvalidAuthentication")) {
						e = new CollabClientException("Your login ticket is invalid.  Please try \"ccollab --use-json-api login\" on the command line and retry this command.");
					}
					CollaboratorUI.openError(
					getShell(),
					"JSON protocol error in getReviewsCanUploadChangelists", e, false, false);
				}
				// reviewInfos is still null after an error, so the list below is left empty.
				monitor.done();

				final List<ReviewInfo> finalReviewInfos;
				finalReviewInfos = reviewInfos;
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if (block.isDisposed()) {
							return;
						}
						block.reviewListViewer.setInput(finalReviewInfos);
						// A selection made before the reload wins; with none, a list holding
						// exactly one review selects it automatically.
						if (selection != null) {
							block.reviewListViewer.setSelection(new StructuredSelection(selection));
						} else if (finalReviewInfos != null && finalReviewInfos.size() == 1) {
							block.reviewListViewer.setSelection(new StructuredSelection(finalReviewInfos.get(0)));
						}
						validate();
						block.refreshReviewsButton.setEnabled(true);
					}
				});
			}
		});
	}

	private void validate() {
		// The page starts incomplete (see the constructor), so returning here keeps it that way
		// until the login finishes.
		if (block == null || userInfo == null)
			return;

		if (block.newReviewRadioButton.getSelection()) {
			boolean hasTitle = StringUtils.isNotBlank(getReviewTitle());
			if (!hasTitle)
				setMessage("Enter a title for the New Review", IMessageProvider.INFORMATION);
			else
				setMessage(null);

			setPageComplete(hasTitle);
		} else {
			boolean haveReview = getReviewInfo() != null;
			if (haveReview)
				setMessage(null);
			else
				setMessage("Select an Existing Review", IMessageProvider.INFORMATION);

			setPageComplete(haveReview);
		}
	}

	public ReviewInfo getReviewInfo() {
		if (block == null)
			return null;
		if (block.newReviewRadioButton.getSelection())
			return null;
		// The first selected element, or null when nothing is selected.
		return (ReviewInfo) ((IStructuredSelection)block.reviewListViewer.getSelection()).getFirstElement();
	}

	public String getReviewTitle() {
		if (block == null)
			return null;
		if (block.newReviewRadioButton.getSelection()) {
			return block.titleText.getText();
		}

		ReviewInfo reviewInfo = getReviewInfo();
		// In the existing mode, the title is the selected review's display text, or null when
		// nothing is selected.
		return reviewInfo == null ? null : reviewInfo.getDisplayText();
	}

	public AddToReviewJob getReviewJob(IScmChangeAdapter selectedChangeset,
			List<File> supportingDocuments) {
		// Returns null if the page's controls were never created.
		if (block == null)
			return null;
		if (block.newReviewRadioButton.getSelection()) {
			return new AddToNewReviewJob(userInfo, getReviewTitle(), selectedChangeset, supportingDocuments);
		}
		return new AddToExistingReviewJob(userInfo, getReviewInfo(), selectedChangeset, supportingDocuments);
	}
}
