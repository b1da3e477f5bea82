package com.welvitro.collaborator.json.interfaces.review.request;

/**
 * Asks for the users and groups that could become participants of a review.
 */
public interface ParticipantFilterRequest {
    /**
     * @param filterText text the users' names must contain; blank for every user
     */
    void setFilterText(String filterText);

    /**
     * @param guid the guid of the group to restrict the users to; unset for all users
     */
    void setGuid(String guid);
}
