/*
 * Supplies the Branches diff option of a wizard: it shows the branch block, fills both combos with
 * branch names fetched in the background, and joins the two chosen names into a diff argument
 * string. setWizard must be called before createControl, which casts the wizard's container to
 * ProgressWizardDialog to run the fetch. Until createControl has built the block, init and save do
 * nothing, getDiffArgs returns an empty string and getWarningMessage returns null.
 */
package com.welvitro.collaborator.ui.diffs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.ui.wizards.ProgressWizardDialog;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.impl.git.GitClientConfiguration;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Builder that creates diff arguments
 * based on values of branches form "Create Diff" wizard.
 *
 */
public class GitBranchesDiffBuilder implements IDiffBuilder
{
	private static final String DIALOG_SETTINGS_BEFORE_TEXT = "Before text";
	private static final String DIALOG_SETTINGS_AFTER_TEXT = "After text";
	private final GitClientConfiguration clientConfig;
	private Wizard wizard;
	private GitBranchesBlock block;

	public GitBranchesDiffBuilder(IScmClientConfiguration clientConfig)
	{
		// The cast ties this builder to Git configurations; any other configuration type fails
		// here with a ClassCastException.
		this.clientConfig = (GitClientConfiguration) clientConfig;
	}

	public void createControl(Composite parent, Shell parentShell, IDiffBuilderListener listener)
	{
		block = new GitBranchesBlock(parent, SWT.NONE);
		block.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		// Edits typed into either combo are reported to the wizard's listener.
		block.beforeGitBranchesCombo.addModifyListener(listener);
		block.afterGitBranchesCombo.addModifyListener(listener);

		((ProgressWizardDialog) wizard.getContainer()).runAsync(new ProgressWizardDialog.ISimpleRunnableWithProgress()
		{
			public void run(IProgressMonitor monitor)
			{
				monitor.beginTask("Loading branches", 100);

				List<String> branchesList;
				try
				{
					// All 100 units of the task go to listing branches; on a communication error
					// the fetch just stops, and the combos keep whatever init restored.
					branchesList = clientConfig.listBranches(new SubProgressMonitor(monitor, 100));
				}
				catch (ScmCommunicationException e)
				{
					return;
				}

				monitor.done();

				// The names are copied into an array for the UI-thread runnable to use.
				final String[] branches = branchesList.toArray(ArrayUtils.EMPTY_STRING_ARRAY);

				// syncExec runs the combo updates on the UI thread and waits for them; the dispose
				// check covers a wizard closed while the fetch was running.
				Display.getDefault().syncExec(new Runnable()
				{
					public void run()
					{
						if (block.isDisposed())
							return;
						// add, not setItems, which would clear the branch names init restored.
						for (String branch : branches)
						{
							block.beforeGitBranchesCombo.add(branch);
							block.afterGitBranchesCombo.add(branch);
						}
					}
				});
			}
		});
	}

	public String getDescription()
	{
		return "Compare two branches";
	}

	public String getDiffArgs()
	{
		if(null == block)
			return "";
		// For example, a before branch of "main" and an after branch of "feature" give "main
		// feature"; blank names are not checked here, since getWarningMessage reports them.
		StringBuilder b = new StringBuilder();
		b.append(block.beforeGitBranchesCombo.getText());
		b.append(" ");
		b.append(block.afterGitBranchesCombo.getText());
		return b.toString();
	}

	public String getName()
	{
		return "Branches";
	}

	public String getWarningMessage()
	{
		if(null == block)
		   return null;

		// The before branch is checked first, so when both are blank only its message is returned.
		if(StringUtils.isBlank(block.beforeGitBranchesCombo.getText()))
			return "Before branch must be specified";

		if(StringUtils.isBlank(block.afterGitBranchesCombo.getText()))
			return "After branch must be specified";

		return null;
	}

	public void init(IDialogSettings dialogSettings)
	{
		if (block == null)
			return;
		// defaultString turns a missing setting into an empty string, since Combo.setText throws
		// on null.
		block.beforeGitBranchesCombo.setText(StringUtils.defaultString(dialogSettings.get(DIALOG_SETTINGS_BEFORE_TEXT)));
		block.afterGitBranchesCombo.setText(StringUtils.defaultString(dialogSettings.get(DIALOG_SETTINGS_AFTER_TEXT)));
	}

	public void save(IDialogSettings dialogSettings)
	{
		if (block == null)
			return;
		// The typed text is stored as it is, even when blank.
		dialogSettings.put(DIALOG_SETTINGS_BEFORE_TEXT, block.beforeGitBranchesCombo.getText());
		dialogSettings.put(DIALOG_SETTINGS_AFTER_TEXT, block.afterGitBranchesCombo.getText());
	}

	/**
	 * Prepares builder for being shown in the wizard.
	 *
	 * @param wizard
	 */
	public void setWizard(Wizard wizard)
	{
		this.wizard = wizard;
	}
}
