/*
 * Stores a refresh job, client system globals and review file given at construction and returns
 * them unchanged through the three ICompareModel getters. The fields are final, so each model
 * keeps the same three references for its whole life.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.collaborator.jobs.FileRefreshJob;

public abstract class AbstractCompareModel implements ICompareModel {

    private final FileRefreshJob refreshJob;
    private final IClientSystemGlobals clientSystemGlobals;
    private final IReviewFile reviewFile;
    
    /**
     * No argument is checked, so a null passed in here comes back as-is from its getter.
     */
    protected AbstractCompareModel(FileRefreshJob refreshJob, IClientSystemGlobals clientSystemGlobals, IReviewFile reviewFile) {
        this.refreshJob = refreshJob;
        this.clientSystemGlobals = clientSystemGlobals;
        this.reviewFile = reviewFile;
    }
    
    @Override
    public IClientSystemGlobals getClientSystemGlobals() {
        return clientSystemGlobals;
    }
    
    @Override
    public IReviewFile getReviewFile() {
        return reviewFile;
    }
    
    @Override
    public FileRefreshJob getRefreshJob() {
        return refreshJob;
    }

}
