/*
 * Holds one action item exactly as the constructor received it, with no parsing or checks.
 * compareTo asks JsonAPIHandler whether each item's type needs the user's action, so the ordering
 * depends on how that handler classifies type strings.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.IActionItem;
import com.welvitro.collaborator.JsonAPIHandler;

/**
 * An action item as the server reported it. Items that need the user's action come before those
 * where the user waits for others, then by review id, then by text.
 */
public class DMActionItem implements IActionItem {
    private final int reviewId;
    private final String type;
    private final String nextActionText;
    private final String reviewText;
    private final String roleText;

    public DMActionItem(int reviewId, String type, String nextActionText, String reviewText, String roleText) {
        this.reviewId = reviewId;
        this.type = type;
        this.nextActionText = nextActionText;
        this.reviewText = reviewText;
        this.roleText = roleText;
    }

    public int getReviewId() {
        return reviewId;
    }

    public String getType() {
        return type;
    }

    public String getNextActionText() {
        return nextActionText;
    }

    public String getReviewText() {
        return reviewText;
    }

    public String getRoleText() {
        return roleText;
    }

    public int compareTo(IActionItem other) {
        boolean required = JsonAPIHandler.isUserActionRequired(type);
        if (required != JsonAPIHandler.isUserActionRequired(other.getType())) {
            // If this item needs action and the other does not, the result is -1, so this item
            // sorts first.
            return required ? -1 : 1;
        }
        if (reviewId != other.getReviewId()) {
            // Uses less-than rather than subtraction, which could overflow for ids of opposite
            // sign that lie far apart.
            return reviewId < other.getReviewId() ? -1 : 1;
        }
        // Reached only when the action flag and the review id both tie; this item's next-action
        // text must not be null here.
        return nextActionText.compareTo(other.getNextActionText());
    }

    @Override
    public String toString() {
        // With text "Fix defects", review "Login page" and role "Author", this gives "Fix defects
        // - Login page (Author)".
        return nextActionText + " - " + reviewText + " (" + roleText + ")";
    }
}
