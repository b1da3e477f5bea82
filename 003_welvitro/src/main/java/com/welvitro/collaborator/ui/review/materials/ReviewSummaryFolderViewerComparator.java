/*
 * Sorts materials tree elements into categories: folders get 1 and files 2, so where category
 * decides order, folders come before files; any other element keeps the inherited category.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.jface.ViewerComparator2;

class ReviewSummaryFolderViewerComparator extends ViewerComparator2<Object> {

	@Override
	public int category(Object element) {
		if (element instanceof ReviewSummaryFolder)
			return CATEGORY_FOLDER;
		if (element instanceof ReviewSummaryFile)
			return CATEGORY_FILE;

		return super.category(element);
	}

	private static final int CATEGORY_FOLDER = 1;
	private static final int CATEGORY_FILE = 2;
}
