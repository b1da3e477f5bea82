/*
 * Labels folder elements with their stored name and the workbench's shared folder icon, which is
 * fetched from the platform rather than created, so it is not disposed here.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.jface.LabelProvider2;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

class ReviewSummaryFolderLabelProvider extends LabelProvider2<ReviewSummaryFolder>{
	@Override
	public String getText(ReviewSummaryFolder folder) {
		return folder.getName();
	}

	@Override
	public Image getImage(ReviewSummaryFolder folder) {
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
	}
}
