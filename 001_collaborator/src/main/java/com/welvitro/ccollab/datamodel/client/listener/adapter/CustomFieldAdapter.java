package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

import java.util.Collection;
import java.util.HashSet;

/**
 * No-op custom field listener, and helpers that apply one listener to several fields of a target.
 */
public class CustomFieldAdapter implements ICustomFieldListener {

    @Override
    public void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue) {
    }

    /**
     * Registers the listener on the target for each of the fields.
     */
    public static void addListener(ICustomFieldTarget target, Collection<? extends ICustomField> customFields, ICustomFieldListener listener) {
        // Each field is registered on its own. To undo this fully, removeListener must be given
        // the same fields.
        for (ICustomField customField : customFields) {
            target.addCustomFieldListener(customField, listener);
        }
    }

    /**
     * Unregisters the listener from the target for each of the fields.
     */
    public static void removeListener(ICustomFieldTarget target, Collection<? extends ICustomField> customFields, ICustomFieldListener listener) {
        for (ICustomField customField : customFields) {
            target.removeCustomFieldListener(customField, listener);
        }
    }

    /**
     * Sends the target's current value of each field to the listener once, so it starts in sync
     * before any change event. It does not register the listener.
     */
    public static void init(ICustomFieldTarget target, Collection<? extends ICustomField> customFields, ICustomFieldListener listener) {
        // A value is sent for every field given, with no check for an empty value, so the listener
        // hears about each field once.
        for (ICustomField customField : customFields) {
            listener.customFieldChanged(target, customField, target.getCustomFieldValue(customField));
        }
    }
}
