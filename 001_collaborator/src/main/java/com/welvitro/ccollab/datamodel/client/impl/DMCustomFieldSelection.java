/*
 * Defines a custom field whose value is a single item from a fixed list, along with a default
 * value. Validation first rejects more than one value with its own message, then passes the rest
 * to the inherited check against the item list.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.ICustomFieldSelection;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A custom field holding one item chosen from a list, with a default value.
 */
public class DMCustomFieldSelection extends DMCustomField implements ICustomFieldSelection {
    private final String defaultValue;
    private final List<String> items;

    public DMCustomFieldSelection(String title, String description, Collection<Phase> visiblePhases,
            Collection<Phase> mandatoryPhases, IRole modifyRole, String defaultValue, List<String> items) {
        super(title, description, visiblePhases, mandatoryPhases, modifyRole);
        // A null default becomes the empty string, so getDefaultValue never returns null.
        this.defaultValue = defaultValue == null ? "" : defaultValue;
        this.items = items == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<String>(items));
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    protected String getValueErrorMessage(List<String> values) {
        // Two or more values stop here: for example, ["a", "b"] gives "<title> takes only one
        // value". Zero or one value goes on to the list check.
        if (values.size() > 1) {
            return getTitle() + " takes only one value";
        }
        return getItemsErrorMessage(values, items);
    }
}
