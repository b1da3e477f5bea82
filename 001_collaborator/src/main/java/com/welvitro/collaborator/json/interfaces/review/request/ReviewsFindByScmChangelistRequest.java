package com.welvitro.collaborator.json.interfaces.review.request;

/**
 * Asks for the reviews the requesting user may add changes to.
 */
public interface ReviewsFindByScmChangelistRequest {
    /**
     * @param scmId the SCM id of a changelist the reviews must hold; null for any review
     */
    void setScmId(String scmId);
}
