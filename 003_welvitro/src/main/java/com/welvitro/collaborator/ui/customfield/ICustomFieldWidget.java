package com.welvitro.collaborator.ui.customfield;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;

import java.util.HashSet;

import org.eclipse.swt.widgets.Control;

/**
 * The interface for a custom field widget. Custom field = metadata field. Custom field widget = gui control for
 * entering value.
 * 
 */
public interface ICustomFieldWidget
{
	ICustomField getCustomField();

	void setEditable(boolean editable);

	/**
	 * Sets user id. Provides additional information for validation.
	 * Default user id is null.
	 * @param user - user id
	 */
	void setUser(String user);

	/**
	 * Gets user id. Provides additional information for validation.
	 * @return user id
	 */
	String getUser();

	/**
	 * Sets checklist item id. Provides additional information for validation.
	 * Default checklist item id is null for reasons.
	 * @param checklistItemId - checklist item id
	 */
	void setChecklistItemId(Integer checklistItemId);

	/**
	 * Gets checklist item id. Provides additional information for validation.
	 * Default checklist item id is null for reasons.
	 * @return checklist item id
	 */
	Integer getChecklistItemId();

	/**
	 * Gets the control of this widget.
	 * 
	 * @return the control.
	 */
	Control getControl();

	/**
	 * Implementations return a set even for an empty field, with its form depending on the widget.
	 */
	HashSet<String> getValue();

	void setValue(HashSet<String> value);

	/**
	 * @return what the widget's decoration says is wrong with its value (a field mandatory in the
	 *         current phase left empty: "&lt;title&gt; is required"), or null when nothing is
	 */
	String getErrorMessage();

	void addModifyListener(ICustomFieldWidgetModifyListener listener);

	void removeModifyListener(ICustomFieldWidgetModifyListener listener);

	void setReviewMovingOn(IReviewMovingOn reviewMovingOn);

	interface ICustomFieldWidgetModifyListener
	{
		/**
		 * Called after the widget has revalidated, with the value that was validated.
		 */
		void widgetModified(ICustomFieldWidget widget, HashSet<String> value);
	}
}
