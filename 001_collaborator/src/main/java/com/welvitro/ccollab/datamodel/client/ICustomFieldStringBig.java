package com.welvitro.ccollab.datamodel.client;

/**
 * A custom field holding text of several lines.
 */
public interface ICustomFieldStringBig extends ICustomField {
    String getDefaultValue();

    /**
     * The longest value the field accepts, across all lines.
     */
    int getMaximumLength();
}
