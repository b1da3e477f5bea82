package com.welvitro.ccollab.datamodel.client;

import java.util.Collection;
import java.util.HashSet;

/**
 * A field the server's administrator added to reviews, participants, defects or checklists. Its
 * value is a set of strings.
 */
public interface ICustomField {
    /**
     * Shown as the field's label.
     */
    String getTitle();

    String getDescription();

    /**
     * @return the phases in which the field is shown
     */
    Collection<Phase> getVisiblePhases();

    /**
     * @return the phases in which the field must have a value; may be null
     */
    HashSet<Phase> getMandatoryPhases();

    /**
     * @return the role that guards changes to the field, or null if anyone may change it
     */
    IRole getModifyRole();

    /**
     * @param value the value to check
     * @param mandatory whether the field must have a value in the current phase
     * @param ignoreEmpty whether an empty value is accepted even though the field is mandatory
     * @return why the value is not valid, or blank if it is
     */
    String getErrorMessage(HashSet<String> value, boolean mandatory, boolean ignoreEmpty);
}
