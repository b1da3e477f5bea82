/*
 * Base for text-entry custom fields backed by a StyledText: the value is a one-element set holding
 * the control's text, and every edit reruns validation, listener notification and the supplied
 * text decoration.
 */
package com.welvitro.collaborator.ui.customfield;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.HashSets;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractStringCustomFieldWidget<F extends ICustomField> extends AbstractCustomFieldWidget<F, StyledText>
{
	private final IStyledTextDecorator userTextDecorator;

	protected AbstractStringCustomFieldWidget(Composite parent, int style, F customField,
			IStyledTextDecorator userTextDecorator)
	{
		super(customField, new StyledText(parent, style));

		this.userTextDecorator = userTextDecorator;

		// Every text change, typed or set through doSetValue, passes through valueChanged, so
		// setValue also reaches modify listeners for these widgets.
		getControl().addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				valueChanged();
			}
		});

	}

	@Override
	public final HashSet<String> getValue()
	{
		String text = getControl().getText();
		if (StringUtils.isBlank(text))
		{
			// Blank text still yields a set with one empty string, never an empty set, so
			// validation always consults the field.
			return HashSets.singletonHashSet("");
		}

		String[] lines = Strings.breakIntoLines(text);
		Joiner j = Joiner.on("\n");
		// Rejoining the lines with \n leaves a single kind of line separator in the value,
		// whatever the control held.
		text = j.join(lines);

		return HashSets.singletonHashSet(text);
	}

	@Override
	protected final void doSetValue(Set<String> value)
	{
		// Only the first element is shown; a null first element becomes empty text.
		getControl().setText(StringUtils.defaultString(SmartBearUtils.getFirstObject(value)));
	}

	@Override
	protected void valueChanged()
	{
		super.valueChanged();

		// Old styles and links are cleared first so the decorator restyles the new text from
		// scratch on each change.
		SwtUtils.clearStylesAndLinks(getControl());
		userTextDecorator.decorate(getControl());
	}

	@Override
	public void setEditable(boolean editable)
	{
		getControl().setEditable(editable);
	}

}
