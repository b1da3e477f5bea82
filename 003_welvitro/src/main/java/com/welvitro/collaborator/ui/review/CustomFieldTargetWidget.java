/*
 * Lays out a label and an editor widget for each custom field and binds them to one custom field
 * target at a time, such as a review participant or a checklist item. Subclasses build the
 * controls with addCustomFieldControls and switch targets with setTarget, which moves the value
 * listener from the old target to the new one. A field shows only while a target is bound and the
 * review's phase is one of the field's visible phases. Dirty checks and getCustomFieldValueRefs
 * compare each visible widget's value with the target's stored value. The saveable listener hears
 * of every edit, target value change or visibility change.
 */
package com.welvitro.collaborator.ui.review;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CustomFieldAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.collaborator.JsonBatchCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.user.request.UserIdRequest;
import com.welvitro.collaborator.json.interfaces.user.response.UserLoginResponse;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.ISaveableListener;
import com.welvitro.collaborator.ui.customfield.CustomFieldWidgetFactory;
import com.welvitro.collaborator.ui.customfield.ICustomFieldWidget;
import com.welvitro.collections.Pair;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.TableWrapData2;
import com.welvitro.swt.TableWrapLayout2;
import com.welvitro.swt.text.IStyledTextDecorator;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public abstract class CustomFieldTargetWidget extends Composite {
    /**
     * Only signals that the dirty state may have changed; the new value itself is not used here.
     */
    private final ICustomFieldWidget.ICustomFieldWidgetModifyListener widgetModifyListener = new ICustomFieldWidget.ICustomFieldWidgetModifyListener() {
        @Override
        public void widgetModified(ICustomFieldWidget widget, HashSet<String> newValue) {
            saveableListener.dirtyStateMayHaveChanged();
        }
    };
    /**
     * A blank reason makes every widget editable and any reason makes every widget read-only,
     * except for participant targets.
     */
    private final IReviewGeneralInfoListener modifyListener = new ReviewGeneralInfoAdapter() {
        public void whyNotAllowedToModifyChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify) {
            // A participant's fields keep what their modify roles allow, as setTarget set them.
            if (target instanceof IReviewParticipant) {
                return;
            }
            boolean editable = StringUtils.isBlank(whyNotAllowedToModify);
            for (ICustomFieldWidget widget : customFieldWidgets.values()) {
                widget.setEditable(editable);
            }
        }
    };

    private final IReviewMovingOnListener phaseVisiblityListener = new ReviewMovingOnAdapter(){
        public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
            updateVisibility();
        }
    };

    /**
     * Copies the target's new value into the field's widget. The lookup finds a widget because the
     * listener is registered only for the fields in customFieldWidgets.
     */
    private final ICustomFieldListener customFieldListener = new ICustomFieldListener() {
        @Override
        public void customFieldChanged(ICustomFieldTarget target, ICustomField customField,HashSet<String> newValue) {
            customFieldWidgets.get(customField).setValue(newValue);
            saveableListener.dirtyStateMayHaveChanged();
        }
    };
    private final IReviewSummary reviewSummary;
    private final ISaveableListener saveableListener;
    /**
     * Both maps are keyed by the same field objects and are filled together in
     * addCustomFieldControl.
     */
    private final Map<ICustomField, Label> customFieldLabels = Maps.newHashMap();
    private final Map<ICustomField, ICustomFieldWidget> customFieldWidgets = Maps.newHashMap();
    /**
     * Passed as the acting participant to each field's modify role when setTarget binds a
     * participant, so it should be set before that call.
     */
    protected IReviewParticipant currentParticipant;
    /**
     * Null means no target: no value counts as changed, no error messages are reported, and
     * updateVisibility hides every field.
     */
    private ICustomFieldTarget target;
 


    public CustomFieldTargetWidget(Composite parent, int style, final IReviewSummary reviewSummary, final ISaveableListener saveableListener) {
        super(parent, style);

        this.reviewSummary = reviewSummary;
        this.saveableListener = saveableListener;
        
        // createLayout is overridable and runs during this constructor, so an override executes
        // before the subclass's own fields are initialized.
        super.setLayout(createLayout());

        reviewSummary.getGeneralInfo().addReviewGeneralInfoListener(modifyListener);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                reviewSummary.getGeneralInfo().removeReviewGeneralInfoListener(modifyListener);
            }
        });

        reviewSummary.getMovingOn().addMovingOnListener(phaseVisiblityListener);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                reviewSummary.getMovingOn().removeMovingOnListener(phaseVisiblityListener);
            }
        });
        
        // Detaches the value listener from whichever target is bound when the composite is
        // disposed.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (target != null) {
                    CustomFieldAdapter.removeListener(target, customFieldWidgets.keySet(), customFieldListener);
                }
            }
        });
    }

    protected TableWrapLayout2 createLayout() {
		TableWrapLayout2 layout = new TableWrapLayout2();
		layout.numColumns = 4;
		layout.horizontalSpacing = 8;
		return layout;
	}

    /**
     * After building each field's controls, this initializes the phase and modify listeners
     * against the review. It then rebinds the current target, so a bound target's value listener
     * is registered for the fields just added.
     */
    protected void addCustomFieldControls(Collection<? extends ICustomField> customFields, IStyledTextDecorator userTextDecorator) {
        for (ICustomField field : customFields) {
            addCustomFieldControl(field, userTextDecorator);
        }

        ReviewMovingOnAdapter.init(reviewSummary.getMovingOn(), phaseVisiblityListener);
        ReviewGeneralInfoAdapter.init(reviewSummary.getGeneralInfo(), modifyListener);
        setTarget(target);
    }

    private void addCustomFieldControl(final ICustomField field, IStyledTextDecorator userTextDecorator) {
        Pair<Label, ICustomFieldWidget> controls = CustomFieldWidgetFactory.layoutWithLabel(this, SWT.BORDER, field, userTextDecorator, reviewSummary.getMovingOn());
        customFieldLabels.put(field, controls.getA());
        customFieldWidgets.put(field, controls.getB());

        controls.getB().addModifyListener(widgetModifyListener);
    }

    /**
     * For a participant target, each field's widget is editable when the field has no modify role
     * or its role lets currentParticipant modify the target user, and is read-only otherwise.
     * Other targets leave editability to the modify listener. The old target's listener is removed
     * before the new one is added, so at most one target feeds the widgets.
     */
    public final void setTarget(ICustomFieldTarget newTarget) {
        if (newTarget instanceof IReviewParticipant) {
        	for (ICustomField customField : customFieldWidgets.keySet()) {
            	IUser targetUser = ((IReviewParticipant) newTarget).getUser();
            	boolean allowToModifyCustomField =  customField.getModifyRole() != null ? customField
            			.getModifyRole().isAllowToModify(currentParticipant,
            					targetUser) : true;
            	ICustomFieldWidget widget = customFieldWidgets.get(customField);
            	if(allowToModifyCustomField){
            		widget.setEditable(true);
            	}
            	else{
            		widget.setEditable(false);
            	}
            }
        }
        // Visibility depends only on the phase and on whether a target is bound, so it is
        // recomputed only when that changes. Going from null to a participant recomputes it; going
        // from one participant to another does not.
        boolean updateVisibility = (target == null) != (newTarget == null);
        if (target != null) {
            CustomFieldAdapter.removeListener(target, customFieldWidgets.keySet(), customFieldListener);
        }

        target = newTarget;

        if (newTarget != null) {
            CustomFieldAdapter.addListener(newTarget, customFieldWidgets.keySet(), customFieldListener);
            CustomFieldAdapter.init(newTarget, customFieldWidgets.keySet(), customFieldListener);
        }

        if (updateVisibility) {
            updateVisibility();
        }
    }

    /**
     * Counts only live, visible widget controls while a target is bound. A value set of {""}
     * against a stored empty set is unchanged, and {"a"} against {"b"} is changed. An empty value
     * against a stored {"x"} is changed, and a null value set is unchanged.
     */
    private boolean isCustomFieldValueChanged(ICustomFieldWidget widget) {
        if (target == null) {
            //We don't have a target, therefore we can't have any value changes.
            return false;
        }

        Control control = widget.getControl();
        if (control == null) {
            //This is a widgetless field.
            return false;
        }

        if (control.isDisposed() || !control.getVisible()) {
            return false;
        }

        //We have a target, and it is visible.  Therefore we need to compare to the current field,
        //and return true if it is changed.
        HashSet<String> valueSet 	= widget.getValue();
        // The target may have no stored value, so targetSet can be null.
        HashSet<String> targetSet 	= target.getCustomFieldValue(widget.getCustomField()); 

        if (valueSet != null) {
	        for(Iterator<String> i = valueSet.iterator();i.hasNext();){
	        	String value = i.next();
	        	
	        	if(Strings.isNullOrEmpty(value) && targetSet!=null && targetSet.size()==0){
	        		return false;
	        	}
	        	// The comparison covers the whole set.
	        	if(!valueSet.equals(targetSet)){
	        		return true;
	        	}
	        }
	        // An empty widget value (a multi-selection with nothing selected) clears a stored value.
	        return valueSet.isEmpty() && targetSet != null && !targetSet.isEmpty();
        }
        
        return false;
    }
    /**
     * Collects the widgets whose visible values differ from the target's and turns them into value
     * refs. A participant's widgets are stamped with the user's login, fetched through the JSON
     * API by user id. A checklist item's widgets are stamped with the item id, and other targets'
     * widgets are passed on as collected.
     */
    protected ICustomFieldRef[] getCustomFieldValueRefs(final ICustomFieldTarget customFieldTarget) {
    	ArrayList<ICustomFieldWidget> widgetsList = new ArrayList<ICustomFieldWidget>();
    	for (ICustomFieldWidget widget : customFieldWidgets.values()) {
    		if (isCustomFieldValueChanged(widget)) {
    			widgetsList.add(widget);
    		}
    	}
    	
    	Collection<ICustomFieldWidget> widgets = widgetsList;
    	
    	if (customFieldTarget instanceof IReviewParticipant) {
    		final IReviewParticipant participant = (IReviewParticipant	) customFieldTarget;
        	if(participant!=null){
        		final IUser user = participant.getUser();
	        	if (user != null) {
	        		try {
	        			JsonBatchCommand jsonBatchCommand = new JsonBatchCommand();
	                	CollaboratorJsonApi jsonApi = jsonBatchCommand.getCollaboratorJsonApi();
	                	
	                	UserIdRequest request = JsonUtils.create(UserIdRequest.class);
						request.setId(user.getId());
	                	UserLoginResponse response;
					
						response = jsonApi.systemAdminApi().usersApi().findLoginByUserId(request);
					
	                	final String login = response.getLogin();
	                	for (ICustomFieldWidget widget : widgets) {
	                		widget.setUser(login);
	                	}
	        			// Collections2.filter returns a live view, so each time the result is
	        			// iterated its predicate runs again, sets the login again and drops
	        			// widgets whose control is hidden.
	        			widgets = Collections2.filter(widgets, new Predicate<ICustomFieldWidget>() {
							@Override
							public boolean apply(ICustomFieldWidget widget) {
								widget.setUser(login);
								return widget.getControl().getVisible();
							}
						});
	        		} catch (final CollabClientException ex) {
	        			// If the login lookup fails, an error dialog is shown on the display
	        			// thread through syncExec. The changed widgets then go on unfiltered and
	        			// without this call's login.
	        			getDisplay().syncExec(new Runnable() {

							@Override
							public void run() {
								CollaboratorUI.openError(getShell(), "Error loading possible participants From Json" + user.getId(), ex, false, false);
								
							}
	        			});
	        		}
	        	}

        	}
    	} else if (customFieldTarget instanceof IChecklistItem) {
    		final IChecklistItem checklistItem = (IChecklistItem) customFieldTarget;
    		for (ICustomFieldWidget widget : widgets) {
    			widget.setChecklistItemId(checklistItem.getId());
    		}
    		// As in the participant case, this is a live filtered view that restamps the item id
    		// and drops hidden widgets whenever it is iterated.
    		widgets = Collections2.filter(widgets, new Predicate<ICustomFieldWidget>() {

				@Override
				public boolean apply(ICustomFieldWidget widget) {
					widget.setChecklistItemId(checklistItem.getId());
					return widget.getControl().getVisible();
				}
			});
    	}
        // A participant without a user reaches here with its changed widgets unstamped.
        return CustomFieldWidgetFactory.toValueRefs(widgets);
    }

    /**
     * @return what the visible fields' widgets say is wrong with their values, as their
     *         decorations show it; empty when nothing is
     */
    public List<String> getErrorMessages() {
        List<String> errorMessages = new ArrayList<String>();
        for (ICustomFieldWidget widget : customFieldWidgets.values()) {
            Control control = widget.getControl();
            // A field contributes only while a target is bound and its control is live and
            // visible; blank messages are skipped.
            String errorMessage = target != null && control != null && !control.isDisposed() && control.getVisible()
                    ? widget.getErrorMessage() : null;
            if (StringUtils.isNotBlank(errorMessage)) {
                errorMessages.add(errorMessage);
            }
        }
        return errorMessages;
    }

    /**
     * Stops at the first widget whose visible value differs from the target's; with no target or
     * no changed widget it returns false.
     */
    protected boolean isCustomFieldsDirty() {
        if (target == null) {
            return false;
        }

        for (ICustomFieldWidget widget : customFieldWidgets.values()) {
            if (isCustomFieldValueChanged(widget)) {
                return true;
            }
        }

        return false;
    }

    private void updateVisibility() {
        Phase phase = reviewSummary.getMovingOn().getPhase();

        boolean visibilityChanged = false;

        for (ICustomField customField : customFieldWidgets.keySet()) {
            Label label = customFieldLabels.get(customField);
            ICustomFieldWidget widget = customFieldWidgets.get(customField);
            // Visible means the field lists the current phase among its visible phases and a
            // target is bound.
            boolean visible = customField.getVisiblePhases().contains(phase) && target != null;
            
            // Fields whose control already has the wanted visibility are skipped, so the form
            // reflows only when something actually changed.
            if (widget.getControl().getVisible() == visible){
                continue;
            }

            visibilityChanged = true;

            // Hidden labels and controls are also marked exclude in their TableWrapData2, which is
            // kept in step with their visibility.
            label.setVisible(visible);
            ((TableWrapData2)label.getLayoutData()).exclude = !visible;

            widget.getControl().setVisible(visible);
            ((TableWrapData2)widget.getControl().getLayoutData()).exclude = !visible;
        }

        if (visibilityChanged){
            // One reflow covers all fields. The saveable listener is told because hidden fields
            // stop counting as changed and newly shown ones start to count.
            SwtUtils.reflowForm(this);
            saveableListener.dirtyStateMayHaveChanged();
        }
    }
    
    
    
}
