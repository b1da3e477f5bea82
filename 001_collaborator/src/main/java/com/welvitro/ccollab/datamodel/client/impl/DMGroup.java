package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IGroup;

/**
 * A group of users that a review can belong to, or that supplies review pool participants. Two
 * groups are equal when they have the same guid.
 */
public class DMGroup implements IGroup {
    /**
     * The values of a group, as lists of groups describe it.
     */
    public static class InitData {
        final String guid;
        final String title;
        final String description;
        final boolean allowAssociateWithReviews;
        final boolean reviewPool;
        final boolean enabled;
        final boolean associatedWithReview;

        /**
         * @param allowAssociateWithReviews whether reviews may be associated with the group
         * @param reviewPool whether the group can be a review pool
         * @param enabled whether the group is in use
         * @param associatedWithReview whether the review at hand belongs to the group
         */
        public InitData(String guid, String title, String description, boolean allowAssociateWithReviews,
                boolean reviewPool, boolean enabled, boolean associatedWithReview) {
            this.guid = guid;
            this.title = title;
            this.description = description;
            this.allowAssociateWithReviews = allowAssociateWithReviews;
            this.reviewPool = reviewPool;
            this.enabled = enabled;
            this.associatedWithReview = associatedWithReview;
        }
    }

    private final InitData data;

    public DMGroup(InitData data) {
        this.data = data;
    }

    /**
     * @return the group of a JSON object {"guid", "title", "reviewPool"}, or null for null
     */
    public static DMGroup fromJson(JsonObject json) {
        if (json == null) {
            return null;
        }
        return new DMGroup(new InitData(JsonValues.string(json, "guid"), JsonValues.string(json, "title"),
                JsonValues.string(json, "description"), true, JsonValues.bool(json, "reviewPool"), true, false));
    }

    public String getGuid() {
        return data.guid;
    }

    public String getTitle() {
        return data.title;
    }

    public String getDescription() {
        return data.description;
    }

    public boolean isAllowAssociateWithReviews() {
        return data.allowAssociateWithReviews;
    }

    public boolean isReviewPool() {
        return data.reviewPool;
    }

    public boolean isEnabled() {
        return data.enabled;
    }

    public boolean isAssociatedWithReview() {
        return data.associatedWithReview;
    }

    @Override
    public boolean equals(Object other) {
        // Only the guid counts, compared as text. A null guid reads as "null", so two groups
        // without a guid are equal whatever their titles.
        return other instanceof DMGroup && String.valueOf(((DMGroup) other).data.guid).equals(String.valueOf(data.guid));
    }

    @Override
    public int hashCode() {
        // This hash uses the same String.valueOf form as equals, so equal groups hash alike.
        return String.valueOf(data.guid).hashCode();
    }

    @Override
    public String toString() {
        return data.title;
    }
}
