package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;

import java.util.Date;

/**
 * No-op review general information listener; subclasses override only what they need.
 */
public class ReviewGeneralInfoAdapter implements IReviewGeneralInfoListener {

    @Override
    public void titleChanged(IReviewGeneralInfo generalInfo, String title) {
    }

    @Override
    public void reviewTemplateChanged(IReviewGeneralInfo generalInfo, IReviewTemplate template) {
    }

    @Override
    public void completionDateChanged(IReviewGeneralInfo generalInfo, Date completionDate) {
    }

    @Override
    public void whyNotAllowedToModifyChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify) {
    }

    @Override
    public void whyNotAllowedToModifyGeneralInfoChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModifyGeneralInfo) {
    }

    @Override
    public void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModifyParticipants) {
    }

    @Override
    public void whyNotAllowedToCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToCancel) {
    }

    @Override
    public void whyNotAllowedToRejectChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReject) {
    }

    @Override
    public void whyNotAllowedToReopenChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReopen) {
    }

    /**
     * Sends the general information's current values to the listener once, so it starts in sync
     * before any change event: title, completion date, and the permissions it has getters for (the
     * template is not sent: its viewer loads it itself). It does not register
     * the listener.
     */
    public static void init(IReviewGeneralInfo generalInfo, IReviewGeneralInfoListener listener) {
        // Every value is sent, null or blank included, so the listener replaces whatever it held
        // before.
        listener.titleChanged(generalInfo, generalInfo.getTitle());
        // The date is null while the review is in progress, and it is still passed on so the
        // listener can clear an old date.
        listener.completionDateChanged(generalInfo, generalInfo.getCompletionDate());
        // Each reason goes to its own callback in the interface's order. reviewTemplateChanged is
        // the only callback not sent.
        listener.whyNotAllowedToModifyChanged(generalInfo, generalInfo.getWhyNotAllowedToModify());
        listener.whyNotAllowedToModifyGeneralInfoChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyGeneralInfo());
        listener.whyNotAllowedToModifyParticipantsChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyParticipants());
        listener.whyNotAllowedToCancelChanged(generalInfo, generalInfo.getWhyNotAllowedToCancel());
        listener.whyNotAllowedToRejectChanged(generalInfo, generalInfo.getWhyNotAllowedToReject());
        listener.whyNotAllowedToReopenChanged(generalInfo, generalInfo.getWhyNotAllowedToReopen());
    }
}
