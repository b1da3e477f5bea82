package com.welvitro.collaborator.json.interfaces.review.request;

/**
 * Asks for the users the requesting user recently chose as participants of reviews made from a
 * template.
 */
public interface RecentParticipantRequest {
    /**
     * Only reviews made from the template with this id count.
     */
    void setTemplateId(int templateId);

    /**
     * @param guid the guid of the group to restrict the users to; unset for all users
     */
    void setGuid(String guid);
}
