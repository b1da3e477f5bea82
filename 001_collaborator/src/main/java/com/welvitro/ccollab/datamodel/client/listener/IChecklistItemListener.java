package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.IUser;

import java.util.Date;

/**
 * Told when a checklist item is ticked or unticked.
 */
public interface IChecklistItemListener {
    /**
     * The user and timestamp come in the same call as the new status, so the listener needs no
     * further getter.
     */
    void checklistItemStatusChanged(IChecklistItem item, boolean newStatus, IUser newUser, Date newTimestamp);
}
