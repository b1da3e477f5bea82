/*
 * A JFace viewer that shows a review version's URL in an embedded SWT browser. setInput stores the
 * input and calls refresh. refresh checks that the input is an ICompareInput whose left element,
 * or the right one when left is null, is a ServerCompareVersion with file source URL or SIMULINK,
 * then loads that version's path in the browser. Any other input is logged and leaves the browser
 * unchanged. Selection is not supported: getSelection returns an empty selection and setSelection
 * does nothing.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.swt.SwtUtils;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LiveUrlViewer extends Viewer {
	private final Browser browser;
	private Object input;

	public LiveUrlViewer(Composite parent) {
		browser = new Browser(parent, SwtUtils.BASE_COMPOSITE_STYLE);
	}

	@Override
	public Control getControl() {
		return browser;
	}

	@Override
	public ISelection getSelection() {
		return StructuredSelection.EMPTY;
	}

	@Override
	public void setSelection(ISelection selection, boolean reveal) {
	}

	@Override
	public void setInput(Object input) {
		this.input = input;
		refresh();
	}

	@Override
	public final Object getInput() {
		return input;
	}

	@Override
	public void refresh() {
		// A null input, as before any setInput call, is ignored without logging.
		if (input == null) {
			return;
		}

		if (!(input instanceof ICompareInput)) {
			CollaboratorUI.log("Invalid input - expected ICompareInput but was " + input, null);
			return;
		}

		ICompareInput compareInput = (ICompareInput) input;
		// The left element is preferred; the right is used only when the left is null.
		ITypedElement element = (ITypedElement)ObjectUtils.defaultIfNull(compareInput.getLeft(), compareInput.getRight());
		if (!(element instanceof ServerCompareVersion)) {
			CollaboratorUI.log("Invalid diff element - expected ServerCompareVersion but was " + element, null);
			return;
		}

		ServerCompareVersion compareVersion = (ServerCompareVersion) element;
		IVersion version = compareVersion.getVersion();
		if (version.getFileSource() != FileSource.URL &&
				version.getFileSource() != FileSource.SIMULINK) {
			CollaboratorUI.log("Invalid version for viewer - FileSource must be URL", null);
			return;
		}

		// The version's path is passed to the browser as the URL itself.
		String url = version.getPath();
		browser.setUrl(url);
	}
}
