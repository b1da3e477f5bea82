package com.welvitro.collaborator.ui.ssl;

import com.welvitro.collaborator.client.ssl.CertificateUtils;

import java.security.cert.X509Certificate;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * The contents of this viewer is an array of {@link X509Certificate} objects.  The data stored in the viewed
 * certificates is converted to a text representation and placed in the {@link X509CertificateBlock}
 */
public class X509CertificateViewer extends ContentViewer implements IContentProvider {
	/**
	 * Viewer that is its own content provider and renders the whole certificate chain as plain
	 * text; it offers no selection.
	 */
	private X509CertificateBlock block;

	public X509CertificateViewer(X509CertificateBlock block) {
		this.block = block;
		hookControl(block);
		setContentProvider(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ContentViewer#refresh()
	 */
	@Override
	public void refresh() {
		// The input must be an X509Certificate array; a null input throws here.
		X509Certificate[] chain = (X509Certificate[]) getInput();
		StringBuffer buffer = new StringBuffer();
		// One text section per certificate, in chain order, each followed by a newline.
		for (int i = 0; i < chain.length; i++) {
			buffer.append(CertificateUtils.getCertificateInformation(chain[i]));
			buffer.append("\n");
		}
		block.text.setText(buffer.toString());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ContentViewer#inputChanged(java.lang.Object, java.lang.Object)
	 */
	@Override
	protected void inputChanged(Object input, Object oldInput) {
		// The whole text is rebuilt on every input change.
		refresh();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ContentViewer#getControl()
	 */
	@Override
	public Control getControl() {
		return block;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ContentViewer#getSelection()
	 */
	@Override
	public ISelection getSelection() {
		// No selection is supported; callers get null rather than an empty selection.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ContentViewer#setSelection(org.eclipse.jface.viewers.ISelection, boolean)
	 */
	@Override
	public void setSelection(ISelection selection, boolean reveal) {

	}
}
