/*
 * Builds a single-line text widget for a string custom field, caps input at the field's positive
 * maximum length, and shows the field's default value once the control exists.
 */
package com.welvitro.collaborator.ui.customfield;

import com.welvitro.ccollab.datamodel.client.ICustomFieldString;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.HashSets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class StringCustomFieldWidget extends AbstractStringCustomFieldWidget<ICustomFieldString>
{
	public StringCustomFieldWidget(Composite parent, int style, ICustomFieldString customField, IStyledTextDecorator userTextDecorator)
	{
		super(parent, style | SWT.SINGLE, customField, userTextDecorator);

		// The limit can only be applied after the super constructor has created the control; zero
		// or a negative maximum sets no limit here.
		if (customField.getMaximumLength() > 0)
			getControl().setTextLimit(customField.getMaximumLength());

		setValue(HashSets.singletonHashSet(customField.getDefaultValue()));
	}
}
