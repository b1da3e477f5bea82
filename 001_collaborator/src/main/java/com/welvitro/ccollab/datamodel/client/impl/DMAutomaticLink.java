/*
 * Stores one link rule of a review template as four fixed values; fromJson reads them from the
 * JSON through JsonValues.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IAutomaticLink;

/**
 * A review template's rule that turns matching text into a link.
 */
public class DMAutomaticLink implements IAutomaticLink {
    private final String regex;
    private final boolean caseSensitive;
    private final String urlFormat;
    private final String tooltip;

    public DMAutomaticLink(String regex, boolean caseSensitive, String urlFormat, String tooltip) {
        this.regex = regex;
        this.caseSensitive = caseSensitive;
        this.urlFormat = urlFormat;
        this.tooltip = tooltip;
    }

    /**
     * @return the link rule of a JSON object {"regex", "caseSensitive", "urlFormat", "tooltip"}
     */
    public static DMAutomaticLink fromJson(JsonObject json) {
        // Nothing is checked here: the pattern stays a plain string and is not compiled, so a
        // malformed regex shows up only where a caller uses it.
        return new DMAutomaticLink(JsonValues.string(json, "regex"), JsonValues.bool(json, "caseSensitive"),
                JsonValues.string(json, "urlFormat"), JsonValues.string(json, "tooltip"));
    }

    public String getRegex() {
        return regex;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public String getUrlFormat() {
        return urlFormat;
    }

    public String getTooltip() {
        return tooltip;
    }
}
