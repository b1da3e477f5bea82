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

/**
 * Radio choice between creating a review and adding to an existing one; fields are package-visible
 * so ReviewPage can wire listeners and names onto them directly.
 */
public class ReviewBlock extends Composite {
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
		// Both radio buttons span the two columns of the outer grid, so each gets a row of its
		// own.
		GridData gridData6 = new GridData();
		gridData6.horizontalSpan = 2;
		GridData gridData5 = new GridData();
		gridData5.horizontalSpan = 2;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		newReviewRadioButton = new Button(this, SWT.RADIO);
		newReviewRadioButton.setText("Create New Review");
		newReviewRadioButton.setLayoutData(gridData5);
		// Filler label takes the next grid cell, so each composite below its radio button starts
		// on a fresh row under it.
		new Label(this, SWT.NONE);
		this.setLayout(gridLayout);
		createNewReviewComposite();
		// Fixed size only matters when no parent layout resizes this block.
		this.setSize(new Point(411, 307));
		existingReviewRadioButton = new Button(this, SWT.RADIO);
		existingReviewRadioButton.setLayoutData(gridData6);
		new Label(this, SWT.NONE);
		createExistingReviewComposite();
	}

	/**
	 * This method initializes newReviewComposite	
	 *
	 */
	private void createNewReviewComposite() {
		// The new-review panel stretches horizontally but not vertically, so extra height goes to
		// the existing-review list instead.
		GridData gridData1 = new GridData();
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.grabExcessVerticalSpace = false;
		gridData1.verticalAlignment = GridData.CENTER;
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
		newReviewComposite = new Composite(this, SWT.NONE);
		newReviewComposite.setLayout(gridLayout1);
		newReviewComposite.setLayoutData(gridData1);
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
		// The list spans both inner columns under the label and refresh button and takes all spare
		// space in both directions.
		GridData gridData4 = new GridData();
		gridData4.horizontalSpan = 2;
		gridData4.grabExcessVerticalSpace = true;
		gridData4.horizontalAlignment = GridData.FILL;
		gridData4.verticalAlignment = GridData.FILL;
		gridData4.grabExcessHorizontalSpace = true;
		GridData gridData3 = new GridData();
		gridData3.horizontalAlignment = GridData.FILL;
		gridData3.grabExcessHorizontalSpace = true;
		gridData3.grabExcessVerticalSpace = true;
		gridData3.verticalAlignment = GridData.FILL;
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.END;
		gridData2.verticalAlignment = GridData.CENTER;
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		existingReviewComposite = new Composite(this, SWT.NONE);
		existingReviewComposite.setLayout(gridLayout2);
		existingReviewComposite.setLayoutData(gridData3);
		existingReviewListLabel = new Label(existingReviewComposite, SWT.NONE);
		existingReviewListLabel.setText("Existing Reviews you can add to:");
		refreshReviewsButton = new Button(existingReviewComposite, SWT.NONE);
		refreshReviewsButton.setText("Refresh Reviews");
		refreshReviewsButton.setToolTipText("Refresh Reviews from the server");
		refreshReviewsButton.setLayoutData(gridData2);
		// SINGLE selection matters because ReviewPage reads only the first selected element.
		reviewList = new List(existingReviewComposite, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		reviewList.setLayoutData(gridData4);
		reviewListViewer = new ListViewer(reviewList);
	}

}
