package com.welvitro.ccollab.datamodel.client;

/**
 * A role participants can have in a review, as the review's template defines it.
 */
public interface IRole {
    /**
     * @return the role's name as the template shows it
     */
    String getName();

    String getDisplayName();

    /**
     * @return the role's internal name, the one commands refer to it by
     */
    String getSystemName();

    String getDescription();

    /**
     * The minimum and maximum bound how many participants this role may have in one review.
     */
    int getMinimumRequiredInReview();

    int getMaximumAllowedInReview();

    boolean isAuthor();

    boolean isAllowedToFinishReviews();

    boolean isRequiredToSign();

    /**
     * @param participant the participant who wants to make the change; null if the current user
     *            does not take part
     * @param targetUser the user whose value would change
     * @return whether the participant may change a value that this role guards
     */
    boolean isAllowToModify(IReviewParticipant participant, IUser targetUser);
}
