package com.welvitro.collaborator.ui.customfield;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.jface.CollectionContentProvider;
import com.welvitro.jface.ISelectionChangedListener2;
import com.welvitro.jface.ListViewer2;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * Multi-select list. Each selected item is one element of the value set.
 */
class MultiSelectionCustomFieldWidget extends AbstractCustomFieldWidget<ICustomFieldMultiSelection, List>
{
	private final ListViewer2<java.util.List<String>, String> viewer;

	public MultiSelectionCustomFieldWidget(Composite parent, int style, ICustomFieldMultiSelection customField)
	{
		super(customField, new List(parent, style | SWT.MULTI | SWT.V_SCROLL));
		viewer = ListViewer2.create(getControl());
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
	}

	@Override
	public HashSet<String> getValue()
	{
		// Each selected item is one value, as the review's custom field values hold them.
		return Sets.newHashSet(viewer.getSelection());
	}

	@Override
	protected void doSetValue(Set<String> values)
	{
		// The given values are used directly as the selection items.
		viewer.setSelection(Lists.newArrayList(values));
	}

	@Override
	public void setEditable(boolean editable)
	{
		viewer.getControl().setEnabled(editable);
	}

}
