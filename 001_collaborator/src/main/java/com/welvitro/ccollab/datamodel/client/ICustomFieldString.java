package com.welvitro.ccollab.datamodel.client;

/**
 * A custom field holding one line of text.
 */
public interface ICustomFieldString extends ICustomField {
    String getDefaultValue();

    /**
     * The longest value the field accepts.
     */
    int getMaximumLength();
}
