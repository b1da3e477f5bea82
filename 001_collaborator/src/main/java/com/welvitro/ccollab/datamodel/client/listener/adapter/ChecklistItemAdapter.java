/*
 * Empty body for the one checklist callback; unlike CommentAdapter or DefectAdapter, there is no
 * static init to replay the current state.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;

import java.util.Date;

/**
 * No-op checklist item listener; subclasses override only what they need.
 */
public class ChecklistItemAdapter implements IChecklistItemListener {

    /**
     * Ignores all four arguments.
     */
    @Override
    public void checklistItemStatusChanged(IChecklistItem item, boolean newStatus, IUser newUser, Date newTimestamp) {
    }
}
