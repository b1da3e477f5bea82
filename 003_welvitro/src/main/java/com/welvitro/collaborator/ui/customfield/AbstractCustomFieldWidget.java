/*
 * Base for the widgets that edit one custom field: it pairs the field with its SWT control, shows
 * a validation marker beside the control, and passes value changes on to registered listeners.
 * Subclasses call valueChanged from their control's own events; that recomputes the error text
 * against the current review phase, updates the marker, then notifies listeners, in that order.
 * setValue only forwards to the subclass's doSetValue, so listeners hear of it only if the
 * subclass's control raises its own change event.
 */
package com.welvitro.collaborator.ui.customfield;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.swt.SwtUtils;
import com.welvitro.util.HashSets;
import com.welvitro.util.ListenerList;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractCustomFieldWidget<F extends ICustomField, C extends Control> implements ICustomFieldWidget
{
	private final ListenerList<ICustomFieldWidgetModifyListener> modifyListeners =
			new ListenerList<ICustomFieldWidgetModifyListener>();

	private final F customField;
	private final C control;
	private final ControlDecoration decoration;
	/**
	 * Extra context the widget only stores and hands back, for example through
	 * CustomFieldWidgetFactory.toValueRef; both start null.
	 */
	private String user;
	private Integer checklistItemId;
	/**
	 * Null until setReviewMovingOn is called; while it is null, no phase counts as mandatory.
	 */
	private IReviewMovingOn reviewMovingOn;

	public AbstractCustomFieldWidget(F customField, C control)
	{
		this.customField = customField;
		this.control = control;

		// The marker sits at the control's top-left corner for the widget's whole life;
		// updateDecoration only swaps its image and text.
		decoration = new ControlDecoration(control, SWT.LEFT | SWT.TOP);
		if (StringUtils.isNotEmpty(customField.getDescription()))
		{
			control.setToolTipText(SwtUtils.escapeMnemonics(customField.getDescription()));
		}

		// An empty set never yields an error, so a new widget starts with no marker image and the
		// field's description as its text.
		updateDecoration(HashSets.<String> emptyHashSet());
	}

	@Override
	public final F getCustomField()
	{
		return customField;
	}

	@Override
	public final C getControl()
	{
		return control;
	}

	private void updateDecoration(HashSet<String> value)
	{
		String errorMsg = getErrorMessage(value);

		if (StringUtils.isNotBlank(errorMsg))
		{
			// Validation error scenario
			decoration.setDescriptionText(errorMsg);
			decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_REQUIRED).getImage());
		}
		else
		{
			// Valid field scenario
			decoration.setDescriptionText(getCustomField().getDescription());
			decoration.setImage(null);
		}
	}

	@Override
	public String getErrorMessage()
	{
		return getErrorMessage(getValue());
	}

	private String getErrorMessage(HashSet<String> value)
	{
		boolean isPhaseMandatory = false;
		if (reviewMovingOn != null)
		{
			Phase currentPhase = reviewMovingOn.getPhase();
			HashSet<Phase> mandatoryPhases = customField.getMandatoryPhases();
			// A field with no mandatory phases, or a review whose phase is not among them, passes
			// false.
			isPhaseMandatory = mandatoryPhases == null ? false : mandatoryPhases.contains(currentPhase);
		}
		// An empty value set returns null at once without asking the field; only a non-empty set
		// is checked, always with false as the last argument.
		return value.isEmpty() ? null : customField.getErrorMessage(value, isPhaseMandatory, false);
	}

	@Override
	public void setReviewMovingOn(IReviewMovingOn reviewMovingOn)
	{
		this.reviewMovingOn = reviewMovingOn;
	}

	/**
	 * Same as {@link #valueChanged(HashSet)} but passing null as value. Assuming that subclass has non-null return
	 * value from {@link #getValue()} method
	 */
	protected void valueChanged()
	{
		valueChanged(null);
	}

	protected void valueChanged(HashSet<String> value)
	{
		// Null means read the value back from the control, which the no-argument overload relies
		// on; a subclass can pass the value explicitly instead.
		HashSet<String> newValue = value == null ? getValue() : value;
		updateDecoration(newValue);
		// Listeners run after the marker is updated, so a listener calling getErrorMessage sees
		// the same verdict the marker shows.
		for (ICustomFieldWidgetModifyListener modifyListener : modifyListeners.getListeners())
		{
			modifyListener.widgetModified(this, newValue);
		}
	}

	@Override
	public final void setValue(HashSet<String> value)
	{
		doSetValue(value);
	}

	@Override
	public void setUser(String user)
	{
		this.user = user;
	}

	@Override
	public String getUser()
	{
		return user;
	}

	@Override
	public void setChecklistItemId(Integer checklistItemId)
	{
		this.checklistItemId = checklistItemId;
	}

	@Override
	public Integer getChecklistItemId()
	{
		return checklistItemId;
	}

	protected abstract void doSetValue(Set<String> value);

	@Override
	public final void addModifyListener(ICustomFieldWidgetModifyListener listener)
	{
		modifyListeners.add(listener);
	}

	@Override
	public final void removeModifyListener(ICustomFieldWidgetModifyListener listener)
	{
		modifyListeners.remove(listener);
	}
}
