/*
 * An input dialog titled for password entry, with no initial value or validator, whose text field
 * masks what is typed.
 */
package com.welvitro.collaborator.ui;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class PasswordDialog extends InputDialog
{
	public PasswordDialog( Shell parentShell, String dialogMessage )
	{
		super( parentShell, "Enter Password", dialogMessage, null, null );
	}

	protected int getInputTextStyle()
	{
		return super.getInputTextStyle() | SWT.PASSWORD;
	}
}
