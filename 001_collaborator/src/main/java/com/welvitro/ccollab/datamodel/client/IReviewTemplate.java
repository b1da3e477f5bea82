package com.welvitro.ccollab.datamodel.client;

import java.util.Collection;
import java.util.List;

/**
 * A review template: the roles, custom fields and rules a review follows.
 */
public interface IReviewTemplate {
    int getId();

    String getName();

    String getDescription();

    boolean isDefault();

    /**
     * @return whether new reviews may use the template
     */
    boolean isActive();

    List<? extends IRole> getRoles();

    Collection<? extends ICustomField> getReviewCustomFields();

    List<? extends ICustomField> getParticipantCustomFields();

    List<? extends IAutomaticLink> getAutomaticLinks();

    boolean isRemoteSystemLinksEnabled();

    boolean isCommentsDuringReworkEnabled();

    boolean isCommentsAfterDeadlineEnabled();

    boolean isReopenReviewIfCommentAdded();

    boolean isAllowToAssignDefects();

    boolean isRemoveHeadersAndFooters();

    /**
     * @return whether the template's deadline replaces the server's
     */
    boolean isOverrideGlobalReviewDeadline();

    /**
     * @return the number of days a review has before its deadline
     */
    int getReviewDeadlineDays();

    /**
     * @return whether the template's setting for editable comments replaces the server's
     */
    boolean isOverrideGlobalEnableEditableComments();

    /**
     * This value applies only when isOverrideGlobalEnableEditableComments returns true.
     */
    boolean isEnableEditableComments();

    /**
     * @return whether the template's review access replaces the server's
     */
    boolean isOverrideGlobalReviewAccessRestriction();

    /**
     * This value applies only when isOverrideGlobalReviewAccessRestriction returns true.
     */
    ReviewAccess getReviewAccessRestriction();
}
