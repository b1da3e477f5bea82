/*
 * Turns one level of a PathTree of review files into tree elements: branch nodes become folders
 * and leaves become file elements that wrap the node's value.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.collections.PathTree;
import com.welvitro.jface.StructuredContentProvider2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class ReviewSummaryFolderContentProvider extends
		StructuredContentProvider2<ReviewSummaryFolder, Object> {
	/**
	 * Path separator passed to PathTree when it groups children by name.
	 */
	private static final char SEPARATOR = '/';

	@Override
	public Collection<? extends Object> getElements(ReviewSummaryFolder folder) {
		return getChildren(folder.getPathTree(), getChildrenStyle());
	}

	private PathTree.ChildrenStyle getChildrenStyle() {
		return MaterialsWidget.getChildrenStyle(getViewer().getInner());
	}

	static List<Object> getChildren(PathTree<IReviewSummaryFile> tree, PathTree.ChildrenStyle childrenStyle) {
		List<Object> children = new ArrayList<Object>();
		// The children style comes from MaterialsWidget for the inner viewer. Element order
		// follows the returned map's iteration, and each key becomes the folder or file element's
		// name.
		for(Map.Entry<String, PathTree<IReviewSummaryFile>> child : tree.getChildren(childrenStyle, SEPARATOR).entrySet()) {
			String name = child.getKey();
			PathTree<IReviewSummaryFile> node = child.getValue();
			if (node.isBranch()) {
				children.add(new ReviewSummaryFolder(name, node));
			} else {
				children.add(new ReviewSummaryFile(name, node.getValue()));
			}
		}
		return children;
	}
}
