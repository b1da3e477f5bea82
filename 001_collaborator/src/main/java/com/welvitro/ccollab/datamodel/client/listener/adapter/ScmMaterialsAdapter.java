/*
 * Implements both changelist callbacks of the SCM materials listener with empty bodies, so
 * changelists added to or deleted from materials are ignored until a subclass overrides either.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

import java.util.List;

/**
 * No-op SCM materials listener; subclasses override only what they need.
 */
public class ScmMaterialsAdapter implements IScmMaterialsListener {

    @Override
    public void changelistsAdded(IScmMaterials materials, List<? extends IReviewSummaryChangelist> addedChangelists) {
    }

    @Override
    public void changelistsDeleted(IScmMaterials materials, List<? extends IReviewSummaryChangelist> deletedChangelists) {
    }
}
