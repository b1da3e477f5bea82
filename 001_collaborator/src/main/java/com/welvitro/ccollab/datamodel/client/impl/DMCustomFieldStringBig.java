package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.ICustomFieldStringBig;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Collection;
import java.util.List;

/**
 * A custom field holding text of several lines, with a default value and a maximum length.
 */
public class DMCustomFieldStringBig extends DMCustomField implements ICustomFieldStringBig {
    private final String defaultValue;
    private final int maximumLength;

    /**
     * @param maximumLength the maximum number of characters, 0 for no limit
     */
    public DMCustomFieldStringBig(String title, String description, Collection<Phase> visiblePhases,
            Collection<Phase> mandatoryPhases, IRole modifyRole, String defaultValue, int maximumLength) {
        super(title, description, visiblePhases, mandatoryPhases, modifyRole);
        // A null default becomes "", so getDefaultValue never returns null.
        this.defaultValue = defaultValue == null ? "" : defaultValue;
        // The limit is stored as given: 0 means no limit, and negative values are not rejected
        // here.
        this.maximumLength = maximumLength;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getMaximumLength() {
        return maximumLength;
    }

    @Override
    protected String getValueErrorMessage(List<String> values) {
        // The stored limit goes through unchanged, 0 included.
        return getLengthErrorMessage(values, maximumLength);
    }
}
