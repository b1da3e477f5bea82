package com.welvitro.collaborator.json.interfaces.user.response;

/**
 * One item of the user's to-do list, as the server computes it.
 */
public interface ActionItemInfo {
    /**
     * Reads as 0 when the server leaves the review id out.
     */
    int getReviewId();

    String getType();

    String getNextActionText();

    String getReviewText();

    String getRoleText();
}
