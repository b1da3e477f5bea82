package com.welvitro.collaborator.ui.preferences;


import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo field editor that also keeps track of past values in an MRU list, using
 * the dialog settings persistence framework. The MRU list is saved/updated when
 * the {@link #doStore()} method is called.
 */
public class ComboFieldEditorWithMRU extends ComboFieldEditor {
	private static final String DIALOG_SETTINGS_MRU_SUFFIX = "MRU";
	private final String name;
	private final IDialogSettings dialogSettings;
	private final int mruSize;

	/**
	 * @param name the name of the preference this field editor works on
	 * @param labelText the label text of the field editor
	 * @param caseSensitive true if the preferences are case sensitive, false if they are not.  This
	 *                      affects the matching logic when looking up values that the user has typed in.
	 * @param dialogSettings The settings node in which the key <code>name + DIALOG_SETTINGS_MRU_SUFFIX</code>
	 *                       will be used to store the MRU list
	 * @param mruSize the size of the MRU list, e.g. 5 most recent items typed in.
	 * @param parent the parent composite
	 */
	public ComboFieldEditorWithMRU(String name, String labelText, 
			boolean caseSensitive, IDialogSettings dialogSettings,
			int mruSize, Composite parent) {
		// The stored MRU list becomes the initial items; a missing key yields null, which the base
		// class turns into an empty list. The combo is always editable.
		super(name, labelText, 
				dialogSettings.getArray(getMRUDialogSettingsKey(name)),
				caseSensitive, false, parent);
		this.name = name;
		this.dialogSettings = dialogSettings;
		this.mruSize = mruSize;
	}

	private static String getMRUDialogSettingsKey(String name) {
		return name + DIALOG_SETTINGS_MRU_SUFFIX;
	}
	
	/* (non-Javadoc)
	 * @see com.welvitro.collaborator.ui.preferences.ComboFieldEditor#doStore()
	 */
	@Override
	protected void doStore() {
		String value = comboField.getText();
		//Only update the MRU if we have non-blank text to put in it
		if (StringUtils.isNotBlank(value)) {
			// Access-ordered map with eviction: re-putting a key moves it to the newest end, and
			// the oldest is dropped once size exceeds mruSize.
			LinkedHashMap<String, String> mru = new LinkedHashMap<String, String>(mruSize, 1.0f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
					return size() > mruSize;
				}
			};
			
			//Because we're using the access-order option of the LinkedHashMap, the items need
			//to be added in order of oldest to newest
			String[] items = comboField.getItems();
			// Items are shown newest first, so they are inserted in reverse to make the first item
			// the most recent.
			for (int i = items.length - 1; i >= 0; i--) {
				mru.put(items[i], null);
			}
			
			//Add the newly entered value to the mru.  Note that if the value is already in the MRU
			//it will be moved to the end, effectively moving it to the front of the MRU.
			mru.put(value, null);
			
			//Flip the mru because the keySet order is LRU -> MRU, but we want 
			//ComboFieldEditorWithMRU to show MRU -> LRU in the dropdown.
			String[] mruArray = mru.keySet().toArray(ArrayUtils.EMPTY_STRING_ARRAY);
			// Example with size 3 and items [b, a], entering c: the map order is a, b, c, and the
			// reversed array is [c, b, a].
			ArrayUtils.reverse(mruArray);
			dialogSettings.put(getMRUDialogSettingsKey(name), mruArray);
			
			//Refresh the set of items so that the UI is up-to-date.
			comboField.setItems(mruArray);
			
			// Resetting the items can clear the text, so the entered value is put back before the
			// parent stores it.
			comboField.setText(value);
		}
		// Blank text skips the MRU update but is still stored as the preference.
		super.doStore();
	}
}
