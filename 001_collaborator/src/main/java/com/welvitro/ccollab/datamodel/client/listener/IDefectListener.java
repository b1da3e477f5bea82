package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;

/**
 * Told when a defect changes.
 */
public interface IDefectListener {
    void textChanged(IDefect defect, String newText);

    void stateChanged(IDefect defect, DefectState newState);

    /**
     * @param assignee the new assignee, or null if nobody is assigned
     */
    void assigneeChanged(IDefect defect, DMUser assignee);

    /**
     * @param externalName the defect's name in the external tracker
     */
    void externalNameChanged(IDefect defect, String externalName);

    /**
     * DefectAdapter.init sends only the modify and delete reasons. The fix and reject reasons, the
     * assignee and the external name arrive here only when they change.
     */
    void whyNotAllowedToFixChanged(IDefect defect, String whyNotAllowedToFix);

    void whyNotAllowedToRejectChanged(IDefect defect, String whyNotAllowedToReject);

    void whyNotAllowedToDeleteChanged(IDefect defect, String whyNotAllowedToDelete);

    void whyNotAllowedToModifyChanged(IDefect defect, String whyNotAllowedToModify);
}
