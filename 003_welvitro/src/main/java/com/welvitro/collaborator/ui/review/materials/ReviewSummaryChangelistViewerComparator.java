/*
 * Orders changelist rows by date, passing the date comparison through CompareUtils.getConverse so
 * its sign is flipped.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.jface.ViewerComparator2;
import com.welvitro.util.CompareUtils;

import org.eclipse.jface.viewers.Viewer;

class ReviewSummaryChangelistViewerComparator extends ViewerComparator2<IReviewSummaryChangelist>
{
	@Override
	public int compare(Viewer viewer, IReviewSummaryChangelist e1, IReviewSummaryChangelist e2)
	{
		return CompareUtils.getConverse(CompareUtils.compareDates(e1.getDate(), e2.getDate()));
	}
}
