/*
 * Wraps an SWT Button in a composite so that a separate tooltip can be shown while the button is
 * disabled, and so that radio-style Button2 siblings clear one another. The inner button fills the
 * composite. A single selection listener is shared by all Button2 children of a parent: each
 * constructor reuses a sibling's listener or creates one. That listener reaches the group through
 * the clicked button's parent at event time.
 */
package com.welvitro.swt;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Represents a button whose disabled state has a working tooltip, and properly
 * handles radio-style use.
 */
public class Button2 extends Composite {
	private final Button button;
	private final DefaultToolTip disabledToolTip;
	final SelectionListener sharedRadioListener;

	public Button2(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());

		button = new Button(this, style);

		// Attached to the composite rather than the inner button. With manual activation it stays
		// inactive until setEnabled(false) activates it.
		disabledToolTip = new DefaultToolTip(this, ToolTip.RECREATE, true);

		SelectionListener radioListener = null;

		// The parent's children already include this new composite, so it must be skipped; its own
		// listener field is still unset at this point.
		for (Control control : parent.getChildren()) {
			if (control instanceof Button2 && control != this) {
				radioListener = ((Button2)control).sharedRadioListener;
				break;
			}
		}

		if (radioListener == null) {
			radioListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Button2 selectedButton2 = (Button2)((Button)e.widget).getParent();
					// Non-radio Button2s get the shared listener too, but ignore it here.
					if ((selectedButton2.button.getStyle() & SWT.RADIO) == 0) {
						// not a radio button
						return;
					}

					// The selected Button2's parent holds the sibling group whose radio buttons
					// are cleared; the Button2 that created the listener may be disposed by now.
					for (Control control : selectedButton2.getParent().getChildren()) {
						// Only radio-style Button2 siblings are cleared; plain SWT buttons in the
						// same parent keep their selection.
						if (control instanceof Button2 && (((Button2)control).button.getStyle() & SWT.RADIO) != 0) {
							((Button2)control).button.setSelection(false);
						}
					}
					// The loop also cleared the clicked button, so it is selected again
					// afterwards.
					selectedButton2.button.setSelection(true);
				}
			};
		}

		sharedRadioListener = radioListener;
		button.addSelectionListener(sharedRadioListener);

		// Each Button2 removes only its own registration; the listener object stays alive for
		// siblings that still use it.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				button.removeSelectionListener(sharedRadioListener);
			}
		});
	}

	public Button getInnerButton() {
		return button;
	}

	public void setEnabledToolTipText(String text) {
		button.setToolTipText(text);
	}

	public void setDisabledToolTipText(String text) {
		disabledToolTip.setText(text);
	}

	/**
	 * Sets the same text for both states; the disabled text takes effect only while the tooltip is
	 * activated.
	 */
	public void setToolTipText(String text) {
		setEnabledToolTipText(text);
		setDisabledToolTipText(text);
	}

	public void setText(String text) {
		button.setText(text);
	}

	public void setEnabled(boolean enabled) {
		button.setEnabled(enabled);

		if (enabled) {
			disabledToolTip.deactivate();
		} else {
			disabledToolTip.activate();
		}
	}

	public boolean getEnabled() {
		return button.getEnabled();
	}

	public void addSelectionListener(SelectionListener listener) {
		button.addSelectionListener(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		button.removeSelectionListener(listener);
	}
}
