package com.welvitro.ccollab.datamodel.client;

/**
 * Settings of the server and the logged-in user that apply to every review.
 */
public interface IClientSystemGlobals {
    /**
     * @return the logged-in user
     */
    IUser getSelf();

    /**
     * How the server names one defect; the plural form comes from the next method.
     */
    String getDefectLabelSingular();

    String getDefectsLabelPlural();

    String getGroupLabelSingular();

    /**
     * @return the address of the page that creates a bug in the external tracker, or blank if
     *         there is none
     */
    String getCreateBugUrlTemplate();

    /**
     * @return whether participants sign reviews electronically
     */
    boolean isESigsEnabled();

    /**
     * Whether the user is shown a choice of group.
     */
    boolean shouldShowGroupSelect();
}
