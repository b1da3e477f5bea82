package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

import java.util.Collection;

/**
 * The materials a review holds from one SCM source, as changelists.
 */
public interface IScmMaterials {
    String getId();

    String getDisplayName();

    IReviewSummary getReviewSummary();

    Collection<? extends IReviewSummaryChangelist> getChangelists();

    /**
     * @return how the changelists are combined unless the user chooses otherwise
     */
    ScmConsolidationMethod getDefaultConsolidationMethod();

    /**
     * Listeners are called when the changelists of this source change.
     */
    void addMaterialsListener(IScmMaterialsListener listener);

    void removeMaterialsListener(IScmMaterialsListener listener);
}
