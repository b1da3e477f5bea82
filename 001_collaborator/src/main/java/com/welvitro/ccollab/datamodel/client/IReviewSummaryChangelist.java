/*
 * Read-only view of a changelist (name, description, date, files) whose changes are reported to
 * listeners added and removed here.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;

import java.util.Date;
import java.util.List;

/**
 * A changelist of a review's SCM materials, with its files.
 */
public interface IReviewSummaryChangelist {
    /**
     * Links up to the owning materials; with IReviewSummaryFile.getChangelist and
     * IScmMaterials.getReviewSummary it leads from a file to its review.
     */
    IScmMaterials getScmMaterials();

    String getName();

    String getDescription();

    Date getDate();

    List<? extends IReviewSummaryFile> getFiles();

    void addChangelistListener(IReviewSummaryChangelistListener listener);

    void removeChangelistListener(IReviewSummaryChangelistListener listener);
}
