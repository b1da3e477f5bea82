package com.welvitro.ccollab.datamodel.client;

/**
 * How the changelists of one SCM material are combined for display.
 */
public enum ScmConsolidationMethod {
    /** Each changelist is shown on its own, with the files it changed. */
    SEPARATE("Show Each Changelist Separately"),
    /** All changelists are merged into one, showing every file once with its latest change. */
    CONSOLIDATED("Combine All Changelists");

    /**
     * The description is a menu label and is not parsed anywhere here.
     */
    private final String description;

    ScmConsolidationMethod(String description) {
        this.description = description;
    }

    /**
     * @return the method as a menu label
     */
    public String getDescription() {
        return description;
    }
}
