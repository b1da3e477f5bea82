package com.welvitro.collaborator.ui.wizards;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Read-only summary of what the add-to-review wizard will do: the review, the changes and the
 * number of supporting documents. Fields are package-visible so ConfirmationPage fills them
 * directly.
 */
public class ConfirmationBlock extends Composite {
	Text reviewText = null;
	Label changeLabel = null;
	Text changeText = null;
	Text supportingDocumentsText = null;

	public ConfirmationBlock(Composite parent, int style) {
		super(parent, style);
		initialize();
	}

	/**
	 * Two columns: each label sits to the left of its value.
	 */
	private void initialize() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		this.setLayout(gridLayout);

		Label reviewLabel = new Label(this, SWT.NONE);
		reviewLabel.setText("Review:");
		// A read-only Text rather than a Label, so the value can still be selected and copied.
		reviewText = new Text(this, SWT.READ_ONLY | SWT.BORDER);
		reviewText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The changes can be a long list, such as many commit ids or diff arguments, so their text
		// wraps and takes the spare height.
		changeLabel = new Label(this, SWT.NONE);
		changeLabel.setText("Changes:");
		// Kept at the top so the label lines up with the first line of the tall text beside it.
		changeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		changeText = new Text(this, SWT.READ_ONLY | SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		changeText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label supportingDocumentsLabel = new Label(this, SWT.NONE);
		supportingDocumentsLabel.setText("Supporting Documents:");
		supportingDocumentsText = new Text(this, SWT.READ_ONLY | SWT.BORDER);
		supportingDocumentsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}
}
