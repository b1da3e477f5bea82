package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;

import java.util.Date;

/**
 * One item of a review checklist, ticked or not.
 */
public interface IChecklistItem extends ICustomFieldTarget {
    Integer getId();

    String getName();

    /**
     * The review summary the item belongs to.
     */
    IReviewSummary getReviewSummary();

    /**
     * @return whether the item is ticked
     */
    boolean getStatus();

    /**
     * @return who last changed the status
     */
    IUser getUser();

    /**
     * @return when the status was last changed
     */
    Date getTimestamp();

    /**
     * A registered listener keeps getting notified until it is removed with the method below.
     */
    void addChecklistItemListener(IChecklistItemListener listener);

    void removeChecklistItemListener(IChecklistItemListener listener);
}
