package com.welvitro.ccollab.datamodel.client;

import java.util.List;

/**
 * A custom field holding any number of items chosen from a list.
 */
public interface ICustomFieldMultiSelection extends ICustomField {
    /**
     * The value may hold any subset of these items.
     */
    List<String> getItems();
}
