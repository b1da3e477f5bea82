package com.welvitro.ccollab.datamodel.client;

/**
 * Someone who wrote something in a review, such as a comment or a defect.
 */
public interface IContributor {
    /**
     * @return the short form of the name shown next to what they wrote
     */
    String getInitials();
}
