/*
 * Lays out two labelled, editable drop-downs for the before and after branches of a Git diff. They
 * sit in a two-column grid, with the labels right-aligned in the first column and the combos
 * stretched across the second.
 */
package com.welvitro.collaborator.ui.diffs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Class that provides visual element
 * of git branches block of diff builder.
 *
 */
public class GitBranchesBlock extends Composite
{
	/**
	 * Package-visible, so the diff builder in this package can read the text, add items and attach
	 * listeners directly.
	 */
	Combo beforeGitBranchesCombo;
	Combo afterGitBranchesCombo;

	public GitBranchesBlock(Composite parent, int style)
	{
		super(parent, style);
		createControls();
	}

	/**
	 * The two-column grid places children in creation order, so each label and the combo created
	 * after it share one row.
	 */
	private void createControls()
	{
		GridData beforeBranchLabelLayoutData;
		GridData beforeBranchComboLayoutData;
		GridData afterBranchLabelLayoutData;
		GridData afterBranchComboLayoutData;
		beforeBranchLabelLayoutData = new GridData();
		beforeBranchLabelLayoutData.horizontalAlignment = GridData.END;
		beforeBranchLabelLayoutData.verticalAlignment = GridData.CENTER;

		Label beforeBranchLabel = new Label(this, SWT.NONE);
		beforeBranchLabel.setText("Before branch:");
		beforeBranchLabel.setLayoutData(beforeBranchLabelLayoutData);

		beforeBranchComboLayoutData = new GridData();
		beforeBranchComboLayoutData.horizontalAlignment = GridData.FILL;
		beforeBranchComboLayoutData.grabExcessHorizontalSpace = true;
		beforeBranchComboLayoutData.verticalAlignment = GridData.CENTER;

		// SWT.NONE leaves the combo editable, so a branch name that is not in the list can still
		// be typed.
		beforeGitBranchesCombo = new Combo(this, SWT.NONE);
		beforeGitBranchesCombo.setLayoutData(beforeBranchComboLayoutData);

		afterBranchLabelLayoutData = new GridData();
		afterBranchLabelLayoutData.horizontalAlignment = GridData.END;
		afterBranchLabelLayoutData.verticalAlignment = GridData.CENTER;

		Label afterBranchLabel = new Label(this, SWT.NONE);
		afterBranchLabel.setText("After branch:");
		afterBranchLabel.setLayoutData(afterBranchLabelLayoutData);

		afterBranchComboLayoutData = new GridData();
		afterBranchComboLayoutData.horizontalAlignment = GridData.FILL;
		afterBranchComboLayoutData.grabExcessHorizontalSpace = true;
		afterBranchComboLayoutData.verticalAlignment = GridData.CENTER;

		afterGitBranchesCombo = new Combo(this, SWT.NONE);
		afterGitBranchesCombo.setLayoutData(afterBranchComboLayoutData);

		// Two columns pair each label with its combo; any other count would break the
		// label-then-combo rows.
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		this.setLayout(layout);
	}
}
