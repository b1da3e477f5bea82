package com.welvitro.collaborator.ui.ssl;

import com.welvitro.collaborator.client.ssl.IUserConfirmation;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;

/**
 * An implementation of {@link IUserConfirmation} that provides the dialog from {@link X509CertificateDialog}
 * to ask users if they want to confirm a suspect certificate chain.
 */
public class EclipseX509UserConfirmation implements IUserConfirmation {
	/**
	 * Carries inputs and results across the UI thread boundary, since the dialog must be created
	 * and opened on the display thread.
	 */
	private static class ConfirmRunnable implements Runnable {
		X509CertificateDialog dialog;
		X509Certificate[] chain;
		String message;
		int status;

		public void run() {
			dialog = new X509CertificateDialog(chain, message);
			dialog.setBlockOnOpen(true);
			status = dialog.open();
		}
	}
	
	public boolean confirmCertificateChain(X509Certificate[] chain, String message) throws CertificateException {
		ConfirmRunnable confirmRunnable = new ConfirmRunnable();
		confirmRunnable.chain = chain;
		confirmRunnable.message = message;
		
		// syncExec blocks until the dialog closes, so status and dialog are set when the checks
		// below run.
		Display.getDefault().syncExec(confirmRunnable);
		
		// Any answer but Yes, including closing the dialog, rejects the chain with an exception.
		if (confirmRunnable.status != IDialogConstants.YES_ID)
			throw new CertificateException("User did not accept SSL Certificate");
		
		// The return value is the "Don't ask again" toggle.
		return confirmRunnable.dialog.getToggleState();
	}
}
