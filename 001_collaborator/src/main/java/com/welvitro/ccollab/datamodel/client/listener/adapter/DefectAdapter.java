package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

/**
 * No-op defect listener; subclasses override only what they need.
 */
public class DefectAdapter implements IDefectListener {

    @Override
    public void textChanged(IDefect defect, String newText) {
    }

    @Override
    public void stateChanged(IDefect defect, DefectState newState) {
    }

    @Override
    public void assigneeChanged(IDefect defect, DMUser assignee) {
    }

    @Override
    public void externalNameChanged(IDefect defect, String externalName) {
    }

    @Override
    public void whyNotAllowedToFixChanged(IDefect defect, String whyNotAllowedToFix) {
    }

    @Override
    public void whyNotAllowedToRejectChanged(IDefect defect, String whyNotAllowedToReject) {
    }

    @Override
    public void whyNotAllowedToDeleteChanged(IDefect defect, String whyNotAllowedToDelete) {
    }

    @Override
    public void whyNotAllowedToModifyChanged(IDefect defect, String whyNotAllowedToModify) {
    }

    /**
     * Sends the defect's current text, state and modify and delete permissions to the listener
     * once, so it starts in sync before any change event. It does not register the listener.
     */
    public static void init(IDefect defect, IDefectListener listener) {
        // The assignee, the external name and the fix and reject reasons are not sent here. A
        // listener shows them only after they change.
        listener.textChanged(defect, defect.getText());
        listener.stateChanged(defect, defect.getState());
        // Reasons are sent even when blank, and blank tells the listener that the action is
        // allowed.
        listener.whyNotAllowedToModifyChanged(defect, defect.getWhyNotAllowedToModify());
        listener.whyNotAllowedToDeleteChanged(defect, defect.getWhyNotAllowedToDelete());
    }
}
