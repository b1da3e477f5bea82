package com.welvitro.collaborator.ui.diffs;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Strategy for building diff args
 * based on value in the wizard.
 *
 */
public interface IDiffBuilder
{
	/**
	 * Short label for the builder, for example "Branches".
	 */
	String getName();

	String getDescription();

	/*
	 * Adds diff builder ui to the composite.
	 */
	void createControl(Composite parent, Shell parentShell, final IDiffBuilderListener listener);

	/**
	 * Returns null when the current input is acceptable.
	 */
	String getWarningMessage();

	/**
	 * Argument string built from the current control values.
	 */
	String getDiffArgs();

	/*
	 * Inits state of the builder
	 * based on provided settings.
	 */
	void init(IDialogSettings dialogSettings);

	/*
	 * Adds state of the builder as settings.
	 */
	void save(IDialogSettings dialogSettings);
}
