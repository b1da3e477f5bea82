package com.welvitro.ccollab.datamodel.client;

import java.util.List;

/**
 * A custom field holding one item chosen from a tree; the items are the tree's paths.
 */
public interface ICustomFieldTreeSelection extends ICustomField {
    /**
     * Each item is a path in the tree.
     */
    List<String> getItems();

    String getDefaultValue();
}
