package com.welvitro.ccollab.datamodel.client;

/**
 * A rule that turns matching text, such as a bug number, into a link.
 */
public interface IAutomaticLink {
    String getRegex();

    /**
     * Whether getRegex() matches case-sensitively.
     */
    boolean isCaseSensitive();

    /**
     * @return the link address, with the match's groups filled in as the rule defines
     */
    String getUrlFormat();

    String getTooltip();
}
