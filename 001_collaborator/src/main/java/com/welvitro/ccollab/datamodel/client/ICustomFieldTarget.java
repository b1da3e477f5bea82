package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

import java.util.HashSet;

/**
 * Something that holds custom field values.
 */
public interface ICustomFieldTarget {
    /**
     * @return the field's current value, never null
     */
    HashSet<String> getCustomFieldValue(ICustomField customField);

    /**
     * The listener hears only about changes to this one field.
     */
    void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener);

    void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener);
}
