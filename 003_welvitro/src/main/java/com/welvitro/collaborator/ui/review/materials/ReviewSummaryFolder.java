/*
 * Pairs a display name with the PathTree subtree it names, as a folder element of the materials
 * tree. Equality and hash code both use the subtree and the name, so two folder elements built
 * separately for the same node and name count as one tree item.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.collections.PathTree;

import org.apache.commons.lang.builder.HashCodeBuilder;

class ReviewSummaryFolder {
	private final String name;
	private final PathTree<IReviewSummaryFile> pathTree;

	public ReviewSummaryFolder(String name, PathTree<IReviewSummaryFile> folder) {
		this.name = name;
		this.pathTree = folder;
	}

	public String getName() {
		return name;
	}

	public PathTree<IReviewSummaryFile> getPathTree() {
		return pathTree;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ReviewSummaryFolder
				&& this.pathTree.equals(((ReviewSummaryFolder) obj).pathTree)
				&& this.name.equals(((ReviewSummaryFolder) obj).name);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(pathTree).append(name).toHashCode();
	}
}
