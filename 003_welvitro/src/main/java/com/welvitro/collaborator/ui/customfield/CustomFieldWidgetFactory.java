/*
 * Builds the edit widget matching a custom field's kind, lays it out beside a title label, and
 * adapts widgets into ICustomFieldRef views for commands. create tries the field interfaces in a
 * fixed order and the first match wins, so a field implementing two of them gets the earlier one's
 * widget. The refs read their widget on each call rather than copying its value.
 */
package com.welvitro.collaborator.ui.customfield;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.ccollab.datamodel.client.ICustomFieldSelection;
import com.welvitro.ccollab.datamodel.client.ICustomFieldString;
import com.welvitro.ccollab.datamodel.client.ICustomFieldStringBig;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTreeSelection;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.collections.Pair;
import com.welvitro.swt.TableWrapData2;
import com.welvitro.swt.text.IStyledTextDecorator;

import java.util.Collection;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class CustomFieldWidgetFactory
{
	private CustomFieldWidgetFactory()
	{
	}

	public static ICustomFieldWidget create(Composite parent, int style, ICustomField customField,
			IStyledTextDecorator userTextDecorator)
	{
		if (customField instanceof ICustomFieldString)
		{
			return new StringCustomFieldWidget(parent, style, (ICustomFieldString) customField, userTextDecorator);
		}

		if (customField instanceof ICustomFieldStringBig)
		{
			return new StringBigCustomFieldWidget(parent, style, (ICustomFieldStringBig) customField, userTextDecorator);
		}

		if (customField instanceof ICustomFieldSelection)
		{
			return new SelectionCustomFieldWidget(parent, style, (ICustomFieldSelection) customField);
		}

		if (customField instanceof ICustomFieldTreeSelection)
		{
			return new TreeSelectionCustomFieldWidget(parent, style, (ICustomFieldTreeSelection) customField);
		}

		if (customField instanceof ICustomFieldMultiSelection)
		{
			return new MultiSelectionCustomFieldWidget(parent, style, (ICustomFieldMultiSelection) customField);
		}

		// Any other field kind fails here; a null field fails too, with NullPointerException from
		// the getClass call while the message is built.
		throw new RuntimeException("No widget for custom field type " + customField.getClass());
	}

	public static Pair<Label, ICustomFieldWidget> layoutWithLabel(Composite parent, int style, ICustomField field,
			IStyledTextDecorator userTextDecorator, IReviewMovingOn reviewMovingOn)
	{
		Label label = new Label(parent, SWT.NONE);
		// Title plus a colon, e.g. a field titled Severity gets the label Severity:.
		label.setText(field.getTitle() + ":");
		label.setToolTipText(field.getDescription());
		label.setLayoutData(new TableWrapData2(TableWrapData2.RIGHT, TableWrapData2.TOP));

		// The widget is built with SWT.BORDER as its style.
		ICustomFieldWidget widget = create(parent, SWT.BORDER, field, userTextDecorator);
		// Set after construction, so the constructor's first marker update ran with no phase; the
		// next valueChanged takes the phase into account.
		widget.setReviewMovingOn(reviewMovingOn);

		TableWrapData2 layoutData =
				new TableWrapData2(TableWrapData2.FILL_GRAB, TableWrapData2.TOP);
		// Only the large-text widget gets a height hint; the others keep their natural height.
		if (widget instanceof StringBigCustomFieldWidget)
		{
			// make the text box a bit larger by default. 3 lines is a good default.
			StyledText control = ((StringBigCustomFieldWidget) widget).getControl();
			// Three newlines make four empty lines whose measured height becomes the hint; the
			// text is then emptied again, so the control ends blank.
			control.setText("\n\n\n");
			layoutData.heightHint = control.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
			control.setText("");
		}
		widget.getControl().setLayoutData(layoutData);

		return Pair.of(label, widget);
	}

	public static ICustomFieldRef toValueRef(final ICustomFieldWidget widget)
	{
		// Each getter reads the widget live, so a ref reports the value the widget holds when
		// asked, not when the ref was made.
		return new ICustomFieldRef()
		{
			@Override
			public String getTitle()
			{
				return widget.getCustomField().getTitle();
			}

			@Override
			public Set<String> getValues(MetaDataDescription.Type type)
			{
				// type is ignored for ICustomFieldWidget
				return getValues();
			}

			@Override
			public Set<String> getValues()
			{
				return widget.getValue();
			}

			@Override
			public Set<String> getRawValues()
			{
				// Raw and plain values are the same set here; the widget keeps no separate raw
				// form.
				return widget.getValue();
			}

			@Override
			public String getUser()
			{
				return widget.getUser();
			}

			@Override
			public Integer getChecklistItemId()
			{
				return widget.getChecklistItemId();
			}
		};
	}

	public static ICustomFieldRef[] toValueRefs(Collection<? extends ICustomFieldWidget> widgets)
	{
		// transform gives a lazy view; toArray walks it once, creating one ref per widget at that
		// point, and an empty collection gives a zero-length array.
		Collection<ICustomFieldRef> refs =
				Collections2.transform(widgets, new Function<ICustomFieldWidget, ICustomFieldRef>()
				{
					@Override
					public ICustomFieldRef apply(ICustomFieldWidget widget)
					{
						return toValueRef(widget);
					}
				});
		return refs.toArray(ICustomFieldRef.EMPTY_ARRAY);
	}

}
