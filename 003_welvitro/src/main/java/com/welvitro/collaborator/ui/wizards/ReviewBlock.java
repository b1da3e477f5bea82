/*
 * Builds a two-column SWT form with two radio choices: start a new review by typing a title, or
 * pick one existing review from a list that has a refresh button. The constructor runs initialize,
 * which adds widgets in grid order. Each radio spans both columns, a blank label fills the next
 * left cell, and the matching sub-composite takes the right cell below it. The fields expose the
 * widgets within the package, and no listeners are attached here.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.swt.RightSizeText;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class ReviewBlock extends Composite {
	/**
	 * All widget fields stay null until initialize has run from the constructor.
	 */
	Button newReviewRadioButton = null;
	Composite newReviewComposite = null;
	Label titleLabel = null;
	RightSizeText titleText = null;
	Button existingReviewRadioButton = null;
	Composite existingReviewComposite = null;
	Label existingReviewListLabel = null;
	Button refreshReviewsButton = null;
	List reviewList = null;
	ListViewer reviewListViewer = null;

	public ReviewBlock(Composite parent, int style) {
		super(parent, style);
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		GridData existingReviewRadioButtonLayoutData = new GridData();
		// The span of 2 puts the radio alone on its row, so the blank label that follows starts
		// the next row.
		existingReviewRadioButtonLayoutData.horizontalSpan = 2;
		GridData newReviewRadioButtonLayoutData = new GridData();
		newReviewRadioButtonLayoutData.horizontalSpan = 2;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		newReviewRadioButton = new Button(this, SWT.RADIO);
		newReviewRadioButton.setText("Create New Review");
		newReviewRadioButton.setLayoutData(newReviewRadioButtonLayoutData);
		// This empty label takes the left cell, which indents the new-review composite into the
		// right column under its radio.
		new Label(this, SWT.NONE);
		this.setLayout(gridLayout);
		createNewReviewComposite();
		// Sets a starting size of 411 by 307 pixels, which a parent's layout may later replace.
		this.setSize(new Point(411, 307));
		existingReviewRadioButton = new Button(this, SWT.RADIO);
		existingReviewRadioButton.setLayoutData(existingReviewRadioButtonLayoutData);
		new Label(this, SWT.NONE);
		createExistingReviewComposite();
	}

	/**
	 * This method initializes newReviewComposite	
	 *
	 */
	private void createNewReviewComposite() {
		GridData newReviewCompositeLayoutData = new GridData();
		newReviewCompositeLayoutData.horizontalAlignment = GridData.FILL;
		newReviewCompositeLayoutData.grabExcessHorizontalSpace = true;
		// The title row takes extra width but not extra height, so only the existing-review area
		// grows vertically.
		newReviewCompositeLayoutData.grabExcessVerticalSpace = false;
		newReviewCompositeLayoutData.verticalAlignment = GridData.CENTER;
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		newReviewComposite = new Composite(this, SWT.NONE);
		newReviewComposite.setLayout(gridLayout);
		newReviewComposite.setLayoutData(newReviewCompositeLayoutData);
		titleLabel = new Label(newReviewComposite, SWT.NONE);
		titleLabel.setText("Title:");
		titleText = new RightSizeText(newReviewComposite, SWT.BORDER);
		titleText.setLayoutData(gridData);
	}

	/**
	 * This method initializes existingReviewComposite	
	 *
	 */
	private void createExistingReviewComposite() {
		GridData reviewListLayoutData = new GridData();
		// The list spans both inner columns, so it sits on its own row under the label and refresh
		// button.
		reviewListLayoutData.horizontalSpan = 2;
		reviewListLayoutData.grabExcessVerticalSpace = true;
		reviewListLayoutData.horizontalAlignment = GridData.FILL;
		reviewListLayoutData.verticalAlignment = GridData.FILL;
		reviewListLayoutData.grabExcessHorizontalSpace = true;
		GridData existingReviewCompositeLayoutData = new GridData();
		existingReviewCompositeLayoutData.horizontalAlignment = GridData.FILL;
		existingReviewCompositeLayoutData.grabExcessHorizontalSpace = true;
		// Grabbing vertical space here lets the list below stretch when the block is taller than
		// its contents.
		existingReviewCompositeLayoutData.grabExcessVerticalSpace = true;
		existingReviewCompositeLayoutData.verticalAlignment = GridData.FILL;
		GridData refreshReviewsButtonLayoutData = new GridData();
		// END alignment pushes the refresh button to the right edge of its cell, beside the label.
		refreshReviewsButtonLayoutData.horizontalAlignment = GridData.END;
		refreshReviewsButtonLayoutData.verticalAlignment = GridData.CENTER;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		existingReviewComposite = new Composite(this, SWT.NONE);
		existingReviewComposite.setLayout(gridLayout);
		existingReviewComposite.setLayoutData(existingReviewCompositeLayoutData);
		existingReviewListLabel = new Label(existingReviewComposite, SWT.NONE);
		existingReviewListLabel.setText("Existing Reviews you can add to:");
		refreshReviewsButton = new Button(existingReviewComposite, SWT.NONE);
		refreshReviewsButton.setText("Refresh Reviews");
		refreshReviewsButton.setToolTipText("Refresh Reviews from the server");
		refreshReviewsButton.setLayoutData(refreshReviewsButtonLayoutData);
		// SINGLE means at most one review can be selected.
		reviewList = new List(existingReviewComposite, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		reviewList.setLayoutData(reviewListLayoutData);
		// The viewer wraps the list but gets no content provider or input here, so the list stays
		// empty until a caller sets them.
		reviewListViewer = new ListViewer(reviewList);
	}

}
