/*
 * Builds a multi-line, vertically scrolling, word-wrapping text widget for a large string custom
 * field. Input is capped at the field's maximum length when one is set, and the field's default
 * value is shown on creation.
 */
package com.welvitro.collaborator.ui.customfield;

import com.welvitro.ccollab.datamodel.client.ICustomFieldStringBig;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.HashSets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class StringBigCustomFieldWidget extends AbstractStringCustomFieldWidget<ICustomFieldStringBig> implements ICustomFieldWidget
{
	public StringBigCustomFieldWidget(Composite parent, int style, ICustomFieldStringBig customField, IStyledTextDecorator userTextDecorator)
	{
		// The multi-line, scroll and wrap flags are OR'ed into the caller's style, so any bits the
		// caller passed are kept.
		super(parent, style | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP, customField, userTextDecorator);

		// A maximum length of zero or below leaves the text limit untouched; a maximum of 500, for
		// example, stops input at 500 characters.
		if (customField.getMaximumLength() > 0)
			getControl().setTextLimit(customField.getMaximumLength());

		setValue(HashSets.singletonHashSet(customField.getDefaultValue()));
	}
}
