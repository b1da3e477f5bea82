/*
 * Composite with an "Options" group holding a show-unchanged-files check box, above a bordered
 * check-box tree wrapped in a ScmTreeViewer; callers reach the widgets through the public fields.
 */
package com.welvitro.collaborator.ui.changes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;

public class ChangesSelectionBlock extends Composite
{
    public Tree tree = null;
    public ScmTreeViewer treeViewer = null;
	private Group optionsGroup = null;
    public Button showUnchangedFilesCheckBox = null;

    public ChangesSelectionBlock(Composite parent, int style)
    {
        super(parent, style);
        initialize();
    }

    private void initialize()
    {
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        // Only the tree grabs vertical space, so it takes whatever height the options group
        // leaves.
        gridData.grabExcessVerticalSpace = true;
        gridData.verticalAlignment = GridData.FILL;
        // The options group is created first so the single-column GridLayout puts it above the
        // tree; the layout set at the end still applies when the composite is laid out.
        createOptionsGroup();
        tree = new Tree(this, SWT.CHECK + SWT.BORDER);
        tree.setLayoutData(gridData);

        treeViewer = new ScmTreeViewer(tree);
        this.setSize(new Point(300, 200));
        this.setLayout(new GridLayout());
    }

    private void createOptionsGroup()
    {
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.verticalAlignment = GridData.FILL;
        optionsGroup = new Group(this, SWT.NONE);
        optionsGroup.setLayout(new GridLayout());
        optionsGroup.setLayoutData(gridData);
        optionsGroup.setText("Options");
        showUnchangedFilesCheckBox = new Button(optionsGroup, SWT.CHECK);
        showUnchangedFilesCheckBox.setText("Show Unchanged Files");
    }
}
