package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;

import java.util.List;

/**
 * Told when changelists are added to or removed from SCM materials.
 */
public interface IScmMaterialsListener {
    /**
     * Takes List rather than ArrayList, unlike the other listeners, so any List implementation may
     * be passed.
     */
    void changelistsAdded(IScmMaterials materials, List<? extends IReviewSummaryChangelist> addedChangelists);

    void changelistsDeleted(IScmMaterials materials, List<? extends IReviewSummaryChangelist> deletedChangelists);
}
