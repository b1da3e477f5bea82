/*
 * Supplies the changelist listener interface with four empty callbacks, so an instance used as is
 * ignores renames, description edits, and file additions or deletions.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;

import java.util.ArrayList;

/**
 * No-op changelist listener; subclasses override only what they need.
 */
public class ReviewSummaryChangelistAdapter implements IReviewSummaryChangelistListener {

    @Override
    public void nameChanged(IReviewSummaryChangelist changelist, String name) {
    }

    @Override
    public void descriptionChanged(IReviewSummaryChangelist changelist, String description) {
    }

    /**
     * The wildcard list type lets an override read the added files but not add any element other
     * than null.
     */
    @Override
    public void filesAdded(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> addedFiles) {
    }

    @Override
    public void filesDeleted(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> deletedFiles) {
    }
}
