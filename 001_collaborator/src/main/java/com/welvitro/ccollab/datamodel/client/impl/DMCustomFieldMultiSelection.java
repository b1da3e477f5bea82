/*
 * Defines a custom field whose value may be any subset of a fixed list of items, with no limit on
 * how many are chosen. Validation hands the values straight to the inherited getItemsErrorMessage
 * check against that list.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A custom field holding any number of items chosen from a list.
 */
public class DMCustomFieldMultiSelection extends DMCustomField implements ICustomFieldMultiSelection {
    private final List<String> items;

    public DMCustomFieldMultiSelection(String title, String description, Collection<Phase> visiblePhases,
            Collection<Phase> mandatoryPhases, IRole modifyRole, List<String> items) {
        super(title, description, visiblePhases, mandatoryPhases, modifyRole);
        // A null list becomes an empty one. Otherwise the items are copied before being wrapped,
        // so later changes to the caller's list do not reach the field, and callers of getItems
        // cannot modify it.
        this.items = items == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<String>(items));
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    protected String getValueErrorMessage(List<String> values) {
        return getItemsErrorMessage(values, items);
    }
}
