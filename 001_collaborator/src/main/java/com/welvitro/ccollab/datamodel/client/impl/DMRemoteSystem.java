package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;

/**
 * An external system, such as an issue tracker, that reviews can link to. Two remote systems are
 * equal when they have the same id.
 */
public class DMRemoteSystem implements IRemoteSystem {
    private final Integer id;
    private final String title;

    public DMRemoteSystem(Integer id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * @return the remote system of a JSON object {"id", "title"}, or null for null
     */
    public static DMRemoteSystem fromJson(JsonObject json) {
        if (json == null) {
            return null;
        }
        // A missing id stays null. Such systems are equal to each other by the rule in equals.
        return new DMRemoteSystem(JsonValues.integerOrNull(json, "id"), JsonValues.string(json, "title"));
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts, compared as text, so two systems with null ids are equal regardless
        // of title.
        return other instanceof DMRemoteSystem && String.valueOf(((DMRemoteSystem) other).id).equals(String.valueOf(id));
    }

    @Override
    public int hashCode() {
        // This uses the same String.valueOf form as equals, so equal systems hash alike.
        return String.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
