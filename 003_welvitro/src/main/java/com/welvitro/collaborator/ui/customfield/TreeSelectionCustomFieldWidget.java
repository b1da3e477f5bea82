/*
 * Presents a tree-selection custom field as a read-only drop-down whose items come from the
 * field's item list, and exchanges the chosen value as a set of zero or one strings. A viewer
 * wraps the combo, and its selection listener reports each change through valueChanged. getValue
 * reads the first selected item, and doSetValue either selects the first element of the given set
 * or clears the selection.
 */
package com.welvitro.collaborator.ui.customfield;

import com.welvitro.ccollab.datamodel.client.ICustomFieldTreeSelection;
import com.welvitro.jface.CollectionContentProvider;
import com.welvitro.jface.ComboViewer2;
import com.welvitro.jface.ISelectionChangedListener2;
import com.welvitro.util.HashSets;
import com.welvitro.util.SmartBearUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Control that allows selecting one option from a list.
 *
 */
public final class TreeSelectionCustomFieldWidget extends AbstractCustomFieldWidget<ICustomFieldTreeSelection, Combo>
{
	/**
	 * Required internal widget viewer.
	 */
	private final ComboViewer2<List<String>, String> viewer = ComboViewer2.create(getControl());

	public TreeSelectionCustomFieldWidget(Composite parent, int style, ICustomFieldTreeSelection customField)
	{
		// READ_ONLY stops the user from typing a value that is not in the item list.
		super(customField, new Combo(parent, style | SWT.READ_ONLY));
		viewer.setContentProvider(CollectionContentProvider.<String>getInstance());
		viewer.setInput(customField.getItems());
		viewer.addSelectionChangedListener(new ISelectionChangedListener2<String>()
		{
			public void selectionChanged(List<String> selection)
			{
				valueChanged();
			}
		});

		// A null default leaves the combo with nothing selected.
		if (customField.getDefaultValue() != null)
			  setValue(HashSets.singletonHashSet(customField.getDefaultValue()));
	}

	/**
	 * Returns the selected value as a set containing zero or one values.
	 */
	public HashSet<String> getValue()
	{
		// A null first element, as when nothing is selected, becomes an empty set below.
		String firstValue = SmartBearUtils.getFirstObject(viewer.getSelection());

		return null == firstValue ? HashSets.<String>emptyHashSet() : HashSets.singletonHashSet(firstValue);
	}

	/**
	 * Sets control value.
	 */
	protected void doSetValue(Set<String> values)
	{
		List<String> selection;

		// An empty set clears the selection; when the set holds several values, only the first one
		// the set yields is selected.
		if (values.isEmpty())
			selection = Collections.emptyList();
		else
			selection = Collections.singletonList(SmartBearUtils.getFirstObject(values));

		viewer.setSelection(selection);
	}

	@Override
	public void setEditable(boolean editable)
	{
		// Editability is mapped onto enabling or disabling the whole combo.
		viewer.getControl().setEnabled(editable);
	}
}
