/*
 * Callback for a single custom field of a target; CustomFieldAdapter registers one listener per
 * field.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;

import java.util.HashSet;

/**
 * Told when a custom field value changes.
 */
public interface ICustomFieldListener {
    /**
     * Gets the whole value as a string set, as init sends it.
     */
    void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue);
}
