package com.welvitro.ccollab.datamodel.client;

import java.util.List;

/**
 * A checklist of a review, with its items and the custom fields each item has.
 */
public interface IReviewChecklist {
    Integer getId();

    String getTitle();

    /**
     * The custom fields from getChecklistCustomFields apply to every item of this list.
     */
    List<? extends IChecklistItem> getChecklistItems();

    List<? extends ICustomField> getChecklistCustomFields();
}
