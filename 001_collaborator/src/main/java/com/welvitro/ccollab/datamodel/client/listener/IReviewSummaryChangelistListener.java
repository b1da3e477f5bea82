/*
 * Callback interface for one changelist: name and description changes arrive one value at a time,
 * and file changes arrive as a list.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;

import java.util.ArrayList;

/**
 * Told when a changelist of the review materials changes.
 */
public interface IReviewSummaryChangelistListener {
    void nameChanged(IReviewSummaryChangelist changelist, String name);

    void descriptionChanged(IReviewSummaryChangelist changelist, String description);

    /**
     * Several files can arrive in one call; each list holds only the files added by that change.
     */
    void filesAdded(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> addedFiles);

    /**
     * Deleted files also come as one list per change.
     */
    void filesDeleted(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> deletedFiles);
}
