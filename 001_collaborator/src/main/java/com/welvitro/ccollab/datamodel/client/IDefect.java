package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

import java.util.Date;

/**
 * A defect found in a review, with its custom field values.
 */
public interface IDefect extends ICustomFieldTarget {
    /**
     * The defect's id.
     */
    Integer getId();

    String getText();

    /**
     * Dispatch on it with DefectState.accept to handle every state.
     */
    DefectState getState();

    /**
     * @return who created the defect, or null if unknown
     */
    IUser getCreator();

    Date getCreationDate();

    /**
     * @return why the current user may not change the defect, or blank if they may
     */
    String getWhyNotAllowedToModify();

    /**
     * @return why the current user may not delete the defect, or blank if they may
     */
    String getWhyNotAllowedToDelete();

    /**
     * Pair each add with a remove on the same defect.
     */
    void addDefectListener(IDefectListener listener);

    void removeDefectListener(IDefectListener listener);
}
