package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IUser;

/**
 * A user of the server, as the review data names it. Two users are equal when they have the same
 * id.
 */
public class DMUser implements IUser {
    private final int id;
    private final String displayName;
    private final String initials;

    /**
     * @param initials the short form of the name; null or blank makes it from the display name
     */
    public DMUser(int id, String displayName, String initials) {
        this.id = id;
        this.displayName = displayName == null ? "" : displayName;
        // Blank initials are made from the name, so "mary ann smith" gives "MAS".
        this.initials = initials == null || initials.trim().isEmpty() ? initialsOf(this.displayName) : initials;
    }

    /**
     * @return the user of a JSON object {"id", "displayName", "initials"}, or null for null
     */
    public static DMUser fromJson(JsonObject json) {
        if (json == null) {
            return null;
        }
        // An absent id gives 0. Users without an id are therefore all equal to each other.
        return new DMUser(JsonValues.integer(json, "id", 0), JsonValues.string(json, "displayName"),
                JsonValues.string(json, "initials"));
    }

    /**
     * @return the first letter of each word of the name, in upper case
     */
    static String initialsOf(String name) {
        StringBuilder initials = new StringBuilder();
        // Trimming keeps leading spaces from making an empty first word. An empty name still
        // splits into one empty word, hence the isEmpty check.
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.toString();
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getInitials() {
        return initials;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts. The display name and initials are ignored.
        return other instanceof DMUser && ((DMUser) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
