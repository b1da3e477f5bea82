/*
 * Supplies the review summary's SCM materials as the top elements of the materials tree and keeps
 * that level in step with the model. doInputChanged moves one listener from the old review summary
 * to the new one, and the listener then adds or removes materials in the viewer as the summary
 * reports them.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.jface.StructuredContentProvider2;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.AbstractTreeViewer;

class ReviewSummaryMaterialsContentProvider extends
		StructuredContentProvider2<IReviewSummary, IScmMaterials> {

	@Override
	public Collection<? extends IScmMaterials> getElements(IReviewSummary inputElement) {
		return inputElement.getMaterials();
	}

	@Override
	protected void doInputChanged(IReviewSummary oldInput, IReviewSummary newInput) {
		if (oldInput != null) {
			// Detaching first stops the old summary from pushing updates into a viewer that now
			// shows another review.
			oldInput.removeReviewSummaryListener(listener);
		}
		if (newInput != null) {
			newInput.addReviewSummaryListener(listener);
		}
	}

	private final IReviewSummaryListener listener = new ReviewSummaryAdapter() {
		@Override
		public void scmMaterialsAdded(IReviewSummary reviewSummary,
				ArrayList<? extends IScmMaterials> addedScmMaterials) {
			((AbstractTreeViewer) getViewer().getInner()).add(reviewSummary, addedScmMaterials.toArray());
			// Each added materials node is expanded to all levels so its changelists and files
			// show at once.
			for (IScmMaterials materials : addedScmMaterials) {
				((AbstractTreeViewer) getViewer().getInner()).expandToLevel(materials, AbstractTreeViewer.ALL_LEVELS);
			}
		}

		@Override
		public void scmMaterialsDeleted(IReviewSummary reviewSummary,
				ArrayList<? extends IScmMaterials> removedScmMaterials) {
			((AbstractTreeViewer) getViewer().getInner()).remove(reviewSummary, removedScmMaterials.toArray());
		}
	};
}
