package com.welvitro.collaborator.ui.preferences;

import com.welvitro.collaborator.preferences.PreferenceConstants;
import com.welvitro.collaborator.preferences.PrefsHelper;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.utils.Hashing;

import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A special field editor used to work with password fields.
 * This class stores a secure form of the password when it is saved to the preference store.
 */
public class PasswordFieldEditor extends StringFieldEditor {

	/**
	 * Validates on each key release, and the echo char hides the typed text.
	 */
	public PasswordFieldEditor(String labelText, Composite parent) {
		setLabelText(labelText);
		setValidateStrategy(VALIDATE_ON_KEY_STROKE);
		createControl(parent);
		
		getTextControl().setEchoChar('*');
	}
	
	@Override
	public void store() {
		//DoStore would store a raw password in the preference store.  We want to store
		//it securely in a separate preferences key, so we override the store method to do just that.
		String password = getTextControl().getText();
		// The plain "password" key is reset and only the hashed form is written under
		// "serverPassKey".
		getPreferenceStore().setToDefault(PreferenceConstants.P_PASSWORD);
		try {
			getPreferenceStore().setValue(PreferenceConstants.P_SERVER_PASS_KEY, 
					Hashing.getSecureHash(password.getBytes(), true));
		} catch (GeneralSecurityException e) {
			// On failure the error is shown and the new password is not saved, while the old plain
			// key is already reset.
			CollaboratorUI.openError(
					CollaboratorUI.getShell(), 
					"Error encrypting password", 
					e, false, true);
		}
	}
	
	@Override
	protected void doLoad() {
		Text textField = getTextControl();
		if (textField != null) {
			// Loads through PrefsHelper rather than this editor's preference name; a null password
			// shows as empty.
			String value = PrefsHelper.getPrefs().getPassword();
			textField.setText(StringUtils.defaultString(value));
		}
	}
	
	@Override
	protected void doLoadDefault() {
		//We do nothing because the default is no password
	}
}
