package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;

import java.util.Date;

/**
 * Told when a review's general information or the current user's permissions on it change. Each
 * reason is blank when the action is now allowed.
 */
public interface IReviewGeneralInfoListener {
    void titleChanged(IReviewGeneralInfo generalInfo, String title);

    /**
     * ReviewGeneralInfoAdapter.init never sends the template, so a listener hears of it only when
     * it changes after registering.
     */
    void reviewTemplateChanged(IReviewGeneralInfo generalInfo, IReviewTemplate template);

    /**
     * @param completionDate the new date, or null while the review is in progress
     */
    void completionDateChanged(IReviewGeneralInfo generalInfo, Date completionDate);

    /**
     * The reason the current user may not change the review's custom fields has changed.
     */
    void whyNotAllowedToModifyChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify);

    /**
     * The reason the current user may not change the title, template or group has changed.
     */
    void whyNotAllowedToModifyGeneralInfoChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModifyGeneralInfo);

    /**
     * The remaining reasons follow the rule in the type comment: blank means the action is now
     * allowed. ReviewGeneralInfoAdapter.init sends each of them once.
     */
    void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModifyParticipants);

    void whyNotAllowedToCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToCancel);

    void whyNotAllowedToRejectChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReject);

    void whyNotAllowedToReopenChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReopen);
}
