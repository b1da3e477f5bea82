/*
 * Holds the server settings and the logged-in user as an immutable snapshot. fromJson reads the
 * Globals JSON once and swaps in fallbacks for absent labels, so callers get usable label text
 * without their own null checks.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IUser;

/**
 * The server's settings and the logged-in user, as the Globals object of the server gives them.
 */
public class DMClientSystemGlobals implements IClientSystemGlobals {
    private final DMUser self;
    private final String defectLabelSingular;
    private final String defectsLabelPlural;
    private final String groupLabelSingular;
    private final String createBugUrlTemplate;
    private final boolean eSigsEnabled;
    private final boolean showGroupSelect;

    public DMClientSystemGlobals(DMUser self, String defectLabelSingular, String defectsLabelPlural,
            String groupLabelSingular, String createBugUrlTemplate, boolean eSigsEnabled, boolean showGroupSelect) {
        this.self = self;
        this.defectLabelSingular = defectLabelSingular;
        this.defectsLabelPlural = defectsLabelPlural;
        this.groupLabelSingular = groupLabelSingular;
        this.createBugUrlTemplate = createBugUrlTemplate;
        this.eSigsEnabled = eSigsEnabled;
        this.showGroupSelect = showGroupSelect;
    }

    /**
     * @return the globals of a JSON Globals object; missing labels get the usual English ones
     */
    public static DMClientSystemGlobals fromJson(JsonObject json) {
        // If JsonValues.string yields null for "defectsLabelPlural", the plural label becomes
        // "Defects". The URL template falls back to an empty string, so its getter never returns
        // null. The two flags and the user are taken exactly as JsonValues.bool and
        // DMUser.fromJson return them.
        return new DMClientSystemGlobals(DMUser.fromJson(JsonValues.object(json, "self")),
                defaultIfNull(JsonValues.string(json, "defectLabelSingular"), "Defect"),
                defaultIfNull(JsonValues.string(json, "defectsLabelPlural"), "Defects"),
                defaultIfNull(JsonValues.string(json, "groupLabelSingular"), "Group"),
                defaultIfNull(JsonValues.string(json, "createBugUrlTemplate"), ""),
                JsonValues.bool(json, "eSigsEnabled"), JsonValues.bool(json, "showGroupSelect"));
    }

    /**
     * Swaps in the fallback only for null; an empty or blank string from the server is kept
     * unchanged.
     */
    private static String defaultIfNull(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public IUser getSelf() {
        return self;
    }

    public String getDefectLabelSingular() {
        return defectLabelSingular;
    }

    public String getDefectsLabelPlural() {
        return defectsLabelPlural;
    }

    public String getGroupLabelSingular() {
        return groupLabelSingular;
    }

    public String getCreateBugUrlTemplate() {
        return createBugUrlTemplate;
    }

    /**
     * Returns the "eSigsEnabled" flag exactly as it was read from the JSON; it never changes after
     * construction.
     */
    public boolean isESigsEnabled() {
        return eSigsEnabled;
    }

    public boolean shouldShowGroupSelect() {
        return showGroupSelect;
    }
}
