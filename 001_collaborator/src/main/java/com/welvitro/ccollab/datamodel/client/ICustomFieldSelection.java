package com.welvitro.ccollab.datamodel.client;

import java.util.List;

/**
 * A custom field holding one item chosen from a list.
 */
public interface ICustomFieldSelection extends ICustomField {
    /**
     * The value holds one of these items.
     */
    List<String> getItems();

    String getDefaultValue();
}
