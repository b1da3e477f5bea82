package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;

import java.util.Date;

/**
 * The general information of a review: title, template, group, dates, and what the current user
 * may do with the review as a whole. Its custom fields are the review's own.
 */
public interface IReviewGeneralInfo extends ICustomFieldTarget {
    IReviewSummary getReviewSummary();

    String getTitle();

    IReviewTemplate getReviewTemplate();

    /**
     * Same as {@link #getReviewTemplate()}.
     */
    default IReviewTemplate getTemplate() {
        // This is an alias, so both names always return the same template.
        return getReviewTemplate();
    }

    /**
     * @return the review's group, or null if it has none
     */
    IGroup getGroup();

    /**
     * @return when the review was created, or null if unknown
     */
    Date getCreationDate();

    /**
     * @return when the review was completed, or null while it is in progress
     */
    Date getCompletionDate();

    /**
     * This is the access the review itself has, which may differ from the template's
     * getReviewAccessRestriction.
     */
    ReviewAccess getReviewAccess();

    /**
     * @return why the current user may not change the review's custom fields, or blank if they may
     */
    String getWhyNotAllowedToModify();

    /**
     * @return why the current user may not change the title, template or group, or blank if they
     *         may
     */
    String getWhyNotAllowedToModifyGeneralInfo();

    /**
     * @return why the current user may not change the participants, or blank if they may
     */
    String getWhyNotAllowedToModifyParticipants();

    /**
     * @return why the current user may not add a review pool, or blank if they may
     */
    String getWhyNotAllowedToAddReviewPoolParticipant();

    /**
     * @return why the current user may not cancel the review, or blank if they may
     */
    String getWhyNotAllowedToCancel();

    /**
     * @return why the current user may not reject the review, or blank if they may
     */
    String getWhyNotAllowedToReject();

    /**
     * @return why the current user may not reopen the review, or blank if they may
     */
    String getWhyNotAllowedToReopen();

    /**
     * The permission texts above can change along with the review, so views that enable actions
     * from them should listen here and read them again.
     */
    void addReviewGeneralInfoListener(IReviewGeneralInfoListener listener);

    void removeReviewGeneralInfoListener(IReviewGeneralInfoListener listener);
}
