package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.datamodel.MetaDataDescription;

import java.util.Set;

/**
 * The values a command gives one custom field, named by its title. A participant's field also
 * names the participant by login, a checklist item's field the item by id.
 */
public interface ICustomFieldRef {
    /**
     * Shared zero-length array, used as the default where no custom fields are given, so callers
     * need no null check. With no elements it cannot change, so one instance serves all.
     */
    ICustomFieldRef[] EMPTY_ARRAY = new ICustomFieldRef[0];

    /**
     * @return the title of the custom field
     */
    String getTitle();

    /**
     * @return the values to set
     */
    Set<String> getValues();

    /**
     * @return the values to set, as a field of the given type takes them
     */
    Set<String> getValues(MetaDataDescription.Type type);

    /**
     * @return the values as the user gave them
     */
    Set<String> getRawValues();

    /**
     * @return the login of the participant whose field this is, or null for other fields
     */
    String getUser();

    /**
     * @return the id of the checklist item whose field this is, or null for other fields
     */
    Integer getChecklistItemId();
}
