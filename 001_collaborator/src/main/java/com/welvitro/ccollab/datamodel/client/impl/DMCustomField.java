package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

/**
 * The common part of the custom field definitions: title, description, the phases in which the
 * field is shown and required, and the role that guards changes. One subclass per field type.
 */
public abstract class DMCustomField implements ICustomField {
    private final String title;
    private final String description;
    private final List<Phase> visiblePhases;
    private final HashSet<Phase> mandatoryPhases;
    private final IRole modifyRole;

    protected DMCustomField(String title, String description, Collection<Phase> visiblePhases,
            Collection<Phase> mandatoryPhases, IRole modifyRole) {
        this.title = title;
        // A missing description becomes "", so getDescription never returns null.
        this.description = description == null ? "" : description;
        // Both collections are copied, so later changes to the caller's collections do not show
        // here. The visible phases keep their order; the mandatory set drops duplicates.
        this.visiblePhases = visiblePhases == null ? Collections.<Phase>emptyList()
                : Collections.unmodifiableList(new ArrayList<Phase>(visiblePhases));
        this.mandatoryPhases = mandatoryPhases == null ? new HashSet<Phase>() : new HashSet<Phase>(mandatoryPhases);
        this.modifyRole = modifyRole;
    }

    /**
     * Builds the field of a JSON CustomField object, of the class its "type" names.
     *
     * @param roles finds the role for a system name ("modifyRole")
     */
    public static DMCustomField fromJson(JsonObject json, Function<String, ? extends IRole> roles) throws ParseException {
        String title = JsonValues.string(json, "title");
        String description = JsonValues.string(json, "description");
        List<Phase> visible = JsonValues.enumValues(json, "visiblePhases", Phase.class);
        List<Phase> mandatory = JsonValues.enumValues(json, "mandatoryPhases", Phase.class);
        String roleName = JsonValues.string(json, "modifyRole");
        IRole modifyRole = roleName == null ? null : roles.apply(roleName);
        // String.valueOf turns a missing type into "null". The switch then never gets null, which
        // would throw, and goes to the default with "Unknown custom field type 'null'".
        String type = String.valueOf(JsonValues.string(json, "type"));
        String defaultValue = JsonValues.string(json, "defaultValue");
        // 0 when absent, which getLengthErrorMessage reads as no limit.
        int maximumLength = JsonValues.integer(json, "maximumLength", 0);
        // Default value, length and items are read for every type; each constructor takes only
        // those that apply, and MultiSelection takes no default.
        List<String> items = JsonValues.strings(json, "items");
        switch (type) {
        case "String":
            return new DMCustomFieldString(title, description, visible, mandatory, modifyRole, defaultValue, maximumLength);
        case "StringBig":
            return new DMCustomFieldStringBig(title, description, visible, mandatory, modifyRole, defaultValue, maximumLength);
        case "Selection":
            return new DMCustomFieldSelection(title, description, visible, mandatory, modifyRole, defaultValue, items);
        case "TreeSelection":
            return new DMCustomFieldTreeSelection(title, description, visible, mandatory, modifyRole, defaultValue, items);
        case "MultiSelection":
            return new DMCustomFieldMultiSelection(title, description, visible, mandatory, modifyRole, items);
        default:
            throw new ParseException("Unknown custom field type '" + type + "' of custom field '" + title + "'", 0);
        }
    }

    /**
     * Builds the fields of a list of JSON CustomField objects.
     */
    static List<DMCustomField> fromJson(List<JsonObject> jsons, Function<String, ? extends IRole> roles) throws ParseException {
        // One bad field fails the whole list; no partial list is returned.
        List<DMCustomField> fields = new ArrayList<DMCustomField>(jsons.size());
        for (JsonObject json : jsons) {
            fields.add(fromJson(json, roles));
        }
        return Collections.unmodifiableList(fields);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Collection<Phase> getVisiblePhases() {
        return visiblePhases;
    }

    public HashSet<Phase> getMandatoryPhases() {
        // Returns a copy, so callers cannot change the field's own set.
        return new HashSet<Phase>(mandatoryPhases);
    }

    public IRole getModifyRole() {
        return modifyRole;
    }

    /**
     * @return null when the value is valid, else why not: a mandatory field without a value is
     *         "&lt;title&gt; is required", the rest is up to the field type
     */
    public String getErrorMessage(HashSet<String> value, boolean mandatory, boolean ignoreEmpty) {
        List<String> values = new ArrayList<String>();
        if (value != null) {
            for (String item : value) {
                // Null, empty and whitespace-only entries are dropped: {"", " "} counts as no
                // value. Kept entries are not trimmed, so " a " is checked as is.
                if (item != null && !item.trim().isEmpty()) {
                    values.add(item);
                }
            }
        }
        if (values.isEmpty()) {
            // ignoreEmpty lets a mandatory field pass while it is still empty.
            return mandatory && !ignoreEmpty ? title + " is required" : null;
        }
        return getValueErrorMessage(values);
    }

    /**
     * @param values the non-blank values, at least one
     * @return null when they are valid for the field type, else why not
     */
    protected abstract String getValueErrorMessage(List<String> values);

    /**
     * @return null when every value is one of the items, else a message about the first that is
     *         not
     */
    protected String getItemsErrorMessage(List<String> values, List<String> items) {
        for (String item : values) {
            // List.contains uses equals, so the match is exact and case-sensitive: "yes" is not
            // valid against an item "Yes".
            if (!items.contains(item)) {
                return "'" + item + "' is not a valid value for " + title;
            }
        }
        return null;
    }

    /**
     * @return null when no value is longer than the maximum length (0 for none), else why not
     */
    protected String getLengthErrorMessage(List<String> values, int maximumLength) {
        for (String item : values) {
            // Zero or a negative maximum means no limit. Length is counted in UTF-16 chars: with a
            // maximum of 5, "abcdef" (6) fails.
            if (maximumLength > 0 && item.length() > maximumLength) {
                return title + " must be at most " + maximumLength + " characters";
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return title;
    }
}
