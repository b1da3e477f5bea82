/*
 * Supplies the conversation children of file nodes in the materials tree and keeps them current.
 * getChildren attaches a listener to a file when the tree asks for that file's conversations. When
 * conversations arrive, the listener inserts them under the file in the viewer and opens the file
 * one level. On an input change, doInputChanged walks the old review's materials, changelists and
 * files to detach the listener.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryFileAdapter;
import com.welvitro.jface.InteriorTreeContentProvider2;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.AbstractTreeViewer;

class ReviewSummaryFileContentProvider extends
		InteriorTreeContentProvider2<IReviewSummary, ReviewSummaryFile, IConversationSummary> {

	@Override
	public Collection<? extends IConversationSummary> getChildren(ReviewSummaryFile file) {
		// Registration happens here rather than on input change, so only files whose children the
		// viewer has fetched get notified.
		file.getFile().addFileListener(listener);
		return file.getFile().getConversations();
	}

	private final IReviewSummaryFileListener listener = new ReviewSummaryFileAdapter() {

		@Override
		public void conversationsAdded(final IReviewSummaryFile file,
				ArrayList<? extends IConversationSummary> addedConversations) {
			// A new wrapper with a null name serves only as the parent key for the viewer's add
			// and expandToLevel calls.
			ReviewSummaryFile fileElement = new ReviewSummaryFile(null, file);
			((AbstractTreeViewer) getViewer().getInner()).add(fileElement,
					addedConversations.toArray());
			((AbstractTreeViewer) getViewer().getInner()).expandToLevel(fileElement, 1);
		}
	};

	@Override
	protected void doInputChanged(IReviewSummary oldInput, IReviewSummary newInput) {
		if (null != oldInput) {
			for (IScmMaterials materials : oldInput.getMaterials()) {
				for (IReviewSummaryChangelist changelist : materials.getChangelists()) {
					for (IReviewSummaryFile file : changelist.getFiles()) {
						file.removeFileListener(listener);
					}
				}
			}
		}
	}
}
