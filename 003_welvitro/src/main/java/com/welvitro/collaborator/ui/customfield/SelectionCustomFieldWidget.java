/*
 * Edits a single-choice custom field through an editable drop-down combo that lists the field's
 * items and autocompletes typed text against them. Enter, mouse-down and text-modify events all
 * pass through handleCustomFieldValue, which acts only when the combo text is empty or exactly one
 * of the combo's items, and then reports that text through valueChanged. getValue prefers the
 * viewer's selection and falls back to the raw combo text, so free text outside the list can still
 * be read back.
 */
package com.welvitro.collaborator.ui.customfield;

import com.welvitro.ccollab.datamodel.client.ICustomFieldSelection;
import com.welvitro.jface.CollectionContentProvider;
import com.welvitro.jface.ComboViewer2;
import com.welvitro.jface.ISelectionChangedListener2;
import com.welvitro.util.HashSets;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.fieldassist.AutoCompleteField;
import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 
 * Widget for Single selection and String with Autocomplete custom field
 * 
 */
public final class SelectionCustomFieldWidget extends AbstractCustomFieldWidget<ICustomFieldSelection, Combo>
{
	private final ComboViewer2<java.util.List<String>, String> viewer;

	/**
	 * Tags telling handleCustomFieldValue which event called it; only Enter commits a selection
	 * and only mouse-down rewrites the text.
	 */
	private final int EVENT_MOUSE_DOWN = 1;
	private final int EVENT_ENTER = 2;
	private final int EVENT_MODIFY = 3;


	public SelectionCustomFieldWidget(Composite parent, int style, ICustomFieldSelection customField)
	{
		super(customField, new Combo(parent, style | SWT.DROP_DOWN));

		viewer = ComboViewer2.create(getControl());
		viewer.setContentProvider(CollectionContentProvider.<String> getInstance());
		viewer.setInput(customField.getItems());
		viewer.addSelectionChangedListener(new ISelectionChangedListener2<String>()
		{
			@Override
			public void selectionChanged(java.util.List<String> selection)
			{
				valueChanged();
			}
		});


		// Only the Enter key is acted on here; other typing reaches handleCustomFieldValue through
		// the modify listener.
		viewer.getCombo().addListener(SWT.KeyUp, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				if (event.character == SWT.CR)
				{
					handleCustomFieldValue(EVENT_ENTER);
				}
			}
		});

		viewer.getCombo().addListener(SWT.MouseDown, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{

				if (event.type == SWT.MouseDown || event.type == SWT.MouseDoubleClick)
				{
					handleCustomFieldValue(EVENT_MOUSE_DOWN);

					// Set cursor to the end of text in the combobox.
					String text = viewer.getCombo().getText();
					int endSelection = text.length();
					// Equal start and end collapse the selection to a caret after the last
					// character, e.g. text High gives (4, 4).
					Point point = new Point(endSelection, endSelection);
					viewer.getCombo().setSelection(point);
				}
			}
		});


		viewer.getCombo().addModifyListener(new ModifyListener()
		{
			private java.util.List<String> itemFields;

			@Override
			public void modifyText(ModifyEvent e)
			{
				handleCustomFieldValue(EVENT_MODIFY);
			}
		});

		if (customField.getDefaultValue() != null)
		{
			// Applied inside the constructor, before any caller can register a modify listener.
			setValue(HashSets.singletonHashSet(customField.getDefaultValue()));
		}

		// Proposals are copied from the field's items once, here; later item changes do not reach
		// autocomplete.
		new AutoCompleteField(viewer.getCombo(), new ComboContentAdapter(), customField.getItems().toArray(
				new String[0]));

	}

	private void handleCustomFieldValue(int eventType)
	{
		final String text = viewer.getCombo().getText();
		ArrayList<String> itemFields = getComboItems();
		if (eventType != EVENT_MODIFY)
		{
			// For Enter and mouse-down the viewer input is reset to the combo's current items;
			// typing skips this, leaving the list untouched on each keystroke.
			viewer.setInput(itemFields);
		}
		// Partial or unknown text is ignored: typing Hi when the item is High changes neither the
		// marker nor the listeners.
		if (itemFields.contains(text) || Strings.isNullOrEmpty(text))
		{
			// Empty text gives a set holding one empty string, which still goes to valueChanged.
			final HashSet<String> values = null == text ? HashSets.<String> emptyHashSet() : HashSets
					.singletonHashSet(text);
			if (eventType == EVENT_ENTER)
			{
				setValue(values);
			}
			if (eventType == EVENT_MOUSE_DOWN)
			{
				viewer.getCombo().setText(text);
			}
			// The value is passed explicitly so listeners get the checked text rather than what
			// getValue would read from the selection.
			valueChanged(values);
		}
	}

	@Override
	public HashSet<String> getValue()
	{
		// Selection first; with nothing selected, whatever text is typed is returned, even text
		// outside the items.
		String firstValue = SmartBearUtils.getFirstObject(viewer.getSelection());
		if (firstValue == null)
		{
			firstValue = viewer.getCombo().getText();
		}
		return null == firstValue ? HashSets.<String> emptyHashSet() : HashSets.singletonHashSet(firstValue);
	}

	@Override
	protected void doSetValue(Set<String> values)
	{
		// Only one element is applied; with several, which one depends on the set's iteration
		// order, and an empty set clears the selection.
		java.util.List<String> selection = values.isEmpty() ? Collections.<String> emptyList() : Collections
				.singletonList(SmartBearUtils.getFirstObject(values));
		viewer.setSelection(selection);
	}

	@Override
	public void setEditable(boolean editable)
	{
		// Disables the combo rather than making it read-only, so a non-editable widget takes no
		// input at all.
		viewer.getControl().setEnabled(editable);
	}

	private ArrayList<String> getComboItems()
	{
		// Copied into a fresh list so it can serve both for the contains check and as new viewer
		// input.
		String[] comboItems = viewer.getCombo().getItems();
		ArrayList<String> itemFields = new ArrayList<String>();
		Collections.addAll(itemFields, comboItems);
		return itemFields;
	}
}
