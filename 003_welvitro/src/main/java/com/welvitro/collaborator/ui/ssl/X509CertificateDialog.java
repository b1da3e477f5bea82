/*
 * Shows a resizable warning dialog that asks whether to accept a server certificate chain that
 * failed validation. The caller's message sits between a fixed lead-in and a closing question,
 * with Yes and No buttons and a "don't ask again" toggle. The custom area holds a certificate
 * block whose text is filled by a viewer given the chain.
 */
package com.welvitro.collaborator.ui.ssl;

import com.welvitro.collaborator.ui.CollaboratorUI;

import java.security.cert.X509Certificate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Displays a dialog that describes an SSL Certificate chain using a {@link ContentViewer}.  Does not
 * support more than one certificate chain.
 */
public class X509CertificateDialog extends MessageDialogWithToggle {
	static final String PRE_MESSAGE = "The SSL certificates sent by the server could not be validated:";
	static final String POST_MESSAGE = "It is possible, though unlikely, that someone may be trying to intercept your communication with this service.  If you have questions about the validity of the certificate, please check with your administrator.\n\nWould you like to accept this certificate chain?";
	private X509Certificate[] chain;

	/**
	 * @param chain
	 * @param message
	 */
	public X509CertificateDialog(X509Certificate[] chain, String message) {
		// Blank lines separate the three message parts, there is no title image, Yes at index 0 is
		// the default button, and the toggle starts checked.
		super(CollaboratorUI.getShell(), "Confirm SSL Certificate", null, PRE_MESSAGE + '\n' + '\n' + message + '\n'
				+ '\n' + POST_MESSAGE, MessageDialog.WARNING, new String[] { IDialogConstants.YES_LABEL,
				IDialogConstants.NO_LABEL }, 0, "Don't ask again for this certificate", true);
		this.chain = chain;

		// RESIZE is added so the user can enlarge the dialog to read long certificate details.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.MessageDialogWithToggle#createCustomArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createCustomArea(Composite parent) {
		X509CertificateBlock block = new X509CertificateBlock(parent, SWT.NONE);
		// Filling and grabbing both ways lets the block take up the extra space when the dialog is
		// resized.
		block.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		X509CertificateViewer viewer = new X509CertificateViewer(block);
		// Setting the input makes the viewer refresh, which writes each certificate's text into
		// the block.
		viewer.setInput(chain);

		return block;
	}

}
