/*
 * Asks for a password in a masked dialog on the shell's display thread and blocks the caller until
 * the dialog closes. Cancelling raises OperationCanceledException instead of returning null.
 */
package com.welvitro.collaborator.ui;

import com.welvitro.beans.IAskUser;
import com.welvitro.collections.ClosureReturn;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

public class ModalAskUser implements IAskUser
{
	private Shell shell;

	public ModalAskUser( Shell shell )
	{
		this.shell = shell;
	}

	public String askPass( final String prompt )
	{
		final ClosureReturn<String> passwd = new ClosureReturn<String>();
		shell.getDisplay().syncExec( new Runnable()
		{
			public void run()
			{
				PasswordDialog pd = new PasswordDialog( shell, prompt );
				if( pd.open() == InputDialog.OK )
				{
					passwd.set( pd.getValue() );
				}
				else
				{
					passwd.set( null );
				}
			}
		} );
		// Null is set only for Cancel, so any value accepted with OK, even an empty one, is
		// returned.
		if( passwd.get() != null )
		{
			return passwd.get();
		}
		else
		{
			throw new OperationCanceledException();
		}
	}
}
