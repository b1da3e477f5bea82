/*
 * Supplies the changelists under each SCM materials node of the materials tree and keeps them
 * current. getChildren attaches a listener to a materials object when the tree asks for its
 * changelists. The listener then adds new changelists, fully expanded, or removes deleted ones
 * under that node. On an input change, the listener is detached from every materials object of the
 * old review summary. It is attached again only when the tree queries the new input's nodes.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ScmMaterialsAdapter;
import com.welvitro.jface.InteriorTreeContentProvider2;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.AbstractTreeViewer;

class ScmMaterialsContentProvider extends InteriorTreeContentProvider2<IReviewSummary, IScmMaterials, IReviewSummaryChangelist> {

	@Override
	public Collection<? extends IReviewSummaryChangelist> getChildren(IScmMaterials materials) {
		materials.addMaterialsListener(listener);
		return materials.getChangelists();
	}

	private final IScmMaterialsListener listener = new ScmMaterialsAdapter() {
		@Override
		public void changelistsAdded(IScmMaterials materials, List<? extends IReviewSummaryChangelist> addedChangelists) {
			((AbstractTreeViewer) getViewer().getInner()).add(materials, addedChangelists.toArray());
			for (IReviewSummaryChangelist changelist : addedChangelists) {
				((AbstractTreeViewer) getViewer().getInner()).expandToLevel(changelist, AbstractTreeViewer.ALL_LEVELS);
			}
		}

		// Removal needs only the parent and the removed elements; nothing is expanded or
		// collapsed.
		@Override
		public void changelistsDeleted(IScmMaterials materials, List<? extends IReviewSummaryChangelist> deletedChangelists) {
			((AbstractTreeViewer) getViewer().getInner()).remove(materials, deletedChangelists.toArray());
		}
	};

	@Override
	protected void doInputChanged(IReviewSummary oldInput, IReviewSummary newInput) {
		if (null != oldInput) {
			for (IScmMaterials materials : oldInput.getMaterials()) {
				materials.removeMaterialsListener(listener);
			}
		}
	}
}
