package com.welvitro.collaborator.ui.wizards;

import com.welvitro.collaborator.ui.UIName;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A wizard dialog whose Back, Next, Finish and Cancel buttons carry UI names (UIName.WIZARD_BACK,
 * WIZARD_NEXT, WIZARD_OK, WIZARD_CANCEL), so that tests can find them.
 */
public class TestableWizardDialog extends WizardDialog {
	public TestableWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The names are set after the buttons exist, since getButton gives null before then.
		super.createButtonsForButtonBar(parent);
		setButtonName(IDialogConstants.BACK_ID, UIName.WIZARD_BACK);
		setButtonName(IDialogConstants.NEXT_ID, UIName.WIZARD_NEXT);
		setButtonName(IDialogConstants.FINISH_ID, UIName.WIZARD_OK);
		setButtonName(IDialogConstants.CANCEL_ID, UIName.WIZARD_CANCEL);
	}

	/**
	 * The dialog's own listener reads the button's id from its data, which the name takes: the
	 * button reports its id itself instead.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// Removes every selection listener, the dialog's own among them.
		for (Listener listener : button.getListeners(SWT.Selection)) {
			button.removeListener(SWT.Selection, listener);
		}
		// The id comes from the parameter, not from the button's data.
		button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> buttonPressed(id)));
		return button;
	}

	private void setButtonName(int buttonId, UIName name) {
		// A wizard with a single page has no Back and Next buttons.
		Button button = getButton(buttonId);
		if (button != null) {
			// The name takes the button's data, which is why createButton stops reading the id
			// from it.
			button.setData(name.name());
		}
	}
}
