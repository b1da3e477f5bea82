package com.welvitro.ccollab.datamodel.client;

/**
 * A checklist the review's template offers, which can be added to the review.
 */
public interface ITemplateChecklist {
    /**
     * The id is boxed and may be null.
     */
    Integer getId();

    String getTitle();
}
