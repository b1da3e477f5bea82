/*
 * Modeless dialog that asks for an external name for a defect, with a link that opens the server's
 * configured create-bug URL with the defect text filled in. The OK button is relabelled "Track
 * Externally" and stays disabled until the name field holds non-blank text. okPressed stores that
 * text so getExternalName can return it after the dialog has closed. When no URL template is
 * configured, clicking the link shows an information tooltip instead of opening a browser.
 */
package com.welvitro.collaborator.ui.review;

import com.google.common.collect.ImmutableMap;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;
import com.welvitro.swt.RightSizeText;
import com.welvitro.swt.SwtUtils;
import com.welvitro.util.Strings;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.PlatformUI;

class TrackExternallyDialog extends TrayDialog {
	private final IClientSystemGlobals clientSystemGlobals;
	/**
	 * Computed once in the constructor; null when the server's template is blank.
	 */
	private final String createBugUrl;

	private RightSizeText text;
	/**
	 * Set only in okPressed, so it remains null when the dialog is cancelled or closed another
	 * way.
	 */
	private String externalName;

	public TrackExternallyDialog(Shell parentShell, String defectText, IClientSystemGlobals clientSystemGlobals) {
		super(parentShell);

		this.clientSystemGlobals = clientSystemGlobals;

		// ON_TOP with MODELESS keeps the dialog above other windows while the rest of the
		// workbench stays usable.
		int style = SWT.DIALOG_TRIM;
		style |= SWT.RESIZE;
		style |= SWT.ON_TOP;
		style |= SWT.MODELESS;
		setShellStyle(style);
		setHelpAvailable(false);

		String createBugUrlTemplate = clientSystemGlobals.getCreateBugUrlTemplate();
		if (StringUtils.isNotBlank(createBugUrlTemplate)) {
			// Each "BUGSUBJECT" marker in the template is replaced by the URL-encoded defect text,
			// so a template ending in "summary=BUGSUBJECT" carries the encoded defect text in
			// place of the marker.
			createBugUrl = StringUtils.replace(createBugUrlTemplate, "BUGSUBJECT", Strings.urlEncode(defectText));
		} else {
			createBugUrl = null;
		}
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		newShell.setImage(CollaboratorUI.getImage(Constants.IMG_DEFECT_EXTERNALIZED));
		// The title uses the server's singular defect label with each word capitalized, for
		// example "defect" gives "Externalize Defect".
		newShell.setText("Externalize " + WordUtils.capitalize(clientSystemGlobals.getDefectLabelSingular()));
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SwtUtils.BASE_COMPOSITE_STYLE);

		GridLayout layout = new GridLayout();
		// Two columns hold the label and text field on one row; the link below spans both columns.
		layout.numColumns = 2;
		layout.marginHeight = convertVerticalDLUsToPixels(7);
		layout.marginWidth = convertHorizontalDLUsToPixels(7);
		layout.verticalSpacing = convertVerticalDLUsToPixels(4);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
		composite.setLayout(layout);

		applyDialogFont(composite);

		Label label = new Label(composite, SWT.NONE);
		label.setText("External Name:");

		text = new RightSizeText(composite, SWT.BORDER | SWT.SINGLE);
		text.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		final Link link = new Link(composite, SWT.NONE);
		link.setText("<a>Create bug in bug tracker</a>");
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Open in browser
				if (StringUtils.isNotBlank(createBugUrl)) {
					try {
						// The URL is opened through the workbench browser command, passing it as
						// the command's URL parameter; a failure is shown in an error dialog.
						PlatformUIUtils.executeCommand(PlatformUI.getWorkbench(), CollaboratorUI.COMMAND_OPEN_BROWSER, ImmutableMap.of(CollaboratorUI.COMMAND_OPEN_BROWSER_PARAM_URL, createBugUrl), null);
					} catch (final ExecutionException ex) {
						CollaboratorUI.openError(getShell(), "Error opening browser", ex, false, false);
					}
				} else {
					// The tooltip hides itself automatically.
					ToolTip toolTip = new ToolTip(getShell(), SWT.ICON_INFORMATION);
					toolTip.setMessage("No 'Create Bug URL' configured on " + Product.current.getProductName() + " Server");
					toolTip.setAutoHide(true);
					toolTip.setVisible(true);
				}
			}
		});
		link.setLayoutData(GridDataFactory.swtDefaults().span(2, 1).align(SWT.CENTER, SWT.BEGINNING).create());

		composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		return composite;
	}

	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Only the OK button is relabelled; other buttons keep the label they were given.
		if (IDialogConstants.OK_ID == id) {
			label = "Track Externally";
		}

		Button button = super.createButton(parent, id, label, defaultButton);

		if (IDialogConstants.OK_ID == id) {
			// The listener is added here because the text field is created in createDialogArea
			// before the buttons, and getButton(OK_ID) exists only once this button has been created.
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// Runs on every edit, so clearing the field or typing only whitespace disables
					// OK again.
					getButton(IDialogConstants.OK_ID).setEnabled(StringUtils.isNotBlank(text.getText()));
				}
			});
			button.setEnabled(false);	// Disabled until an external name is entered
		}

		return button;
	}

	protected void okPressed() {
		// The text is read before super.okPressed, which closes the dialog and disposes its
		// widgets.
		externalName = text.getText();

		super.okPressed();
	}

	/**
	 * Returns the external name entered by the user.
	 */
	public String getExternalName() {
		// Null unless the dialog was closed with the OK button.
		return externalName;
	}
}
