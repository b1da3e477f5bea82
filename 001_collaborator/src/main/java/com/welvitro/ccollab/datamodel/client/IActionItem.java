package com.welvitro.ccollab.datamodel.client;

/**
 * Something a review waits for from the user, in the user's to-do list.
 */
public interface IActionItem extends Comparable<IActionItem> {
    String getNextActionText();

    String getReviewText();

    String getRoleText();

    /**
     * @return the kind of action, such as "review" or "waiting"
     */
    String getType();

    /**
     * The review the item belongs to.
     */
    int getReviewId();
}
