/*
 * Supplies the children of a changelist row: its files are loaded into a path tree, which is
 * turned into folder and file nodes in the viewer's current children style. Each changelist whose
 * children are fetched gets a listener. When files are added or deleted, the listener refreshes
 * that changelist and expands it fully. When the viewer input changes, the listener is removed
 * from every changelist of the old input.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryChangelistAdapter;
import com.welvitro.collections.PathTree;
import com.welvitro.collections.PathTree.ChildrenStyle;
import com.welvitro.jface.InteriorTreeContentProvider2;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.AbstractTreeViewer;

class ReviewSummaryChangelistContentProvider extends InteriorTreeContentProvider2<IReviewSummary, IReviewSummaryChangelist, Object>
{
	/**
	 * Used to join path segments when single-child folders are compressed into one node.
	 */
	private static final char SEPARATOR = '/';

	private IReviewSummaryChangelistListener listener = new ReviewSummaryChangelistAdapter()
	{
		@Override
		public void filesAdded(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> addedFiles)
		{
			filesChanged(changelist);
		}

		@Override
		public void filesDeleted(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> deletedFiles)
		{
			filesChanged(changelist);
		}

		private void filesChanged(IReviewSummaryChangelist changelist)
		{
			// Refreshing alone would leave newly built folder nodes collapsed, so the changelist
			// is re-expanded to all levels afterwards.
			getViewer().refresh(changelist, true);
			((AbstractTreeViewer) getViewer().getInner()).expandToLevel(changelist, AbstractTreeViewer.ALL_LEVELS);
		}
	};

	private ChildrenStyle getChildrenStyle()
	{
		return MaterialsWidget.getChildrenStyle(getViewer().getInner());
	}

	public Collection<? extends Object> getChildren(IReviewSummaryChangelist changelist)
	{
		PathTree<IReviewSummaryFile> tree = new PathTree<IReviewSummaryFile>(null);
		List<? extends IReviewSummaryFile> files = changelist.getFiles();
		for (IReviewSummaryFile file : files)
		{
			// URL and Simulink files are added by URI, all others by path
			if (file.getFileSource() == FileSource.URL || file.getFileSource() == FileSource.SIMULINK)
				tree.addUri(file.getPath(), file);
			else
				tree.addPath(file.getPath(), file);
		}
		List<Object> children = null;
		// In flat style with at least two files, a compressed tree with exactly one top-level
		// entry becomes a single folder node holding all the files. A single file, or several
		// top-level entries, falls through to the normal listing.
		if (getChildrenStyle() == ChildrenStyle.FLAT && files.size() > 1)
		{
			Map<String, PathTree<IReviewSummaryFile>> compressedChildren = tree.getChildren(ChildrenStyle.COMPRESSED_TREE, SEPARATOR);
			if (compressedChildren.size() == 1)
			{
				Map.Entry<String, PathTree<IReviewSummaryFile>> compressedChild = SmartBearUtils.getFirstObject(compressedChildren.entrySet());
				children = Collections.<Object>singletonList(new ReviewSummaryFolder(compressedChild.getKey(), compressedChild.getValue()));
			}
		}
		// Covers every style other than FLAT, plus the flat cases not handled above.
		if (children == null)
			children = ReviewSummaryFolderContentProvider.getChildren(tree, getChildrenStyle());
		// Added after the children are built, each time they are fetched, so every expanded
		// changelist is watched.
		changelist.addChangelistListener(listener);
		return children;
	}

	public boolean hasChildren(IReviewSummaryChangelist element)
	{
		// Always true, so every changelist shows an expander before its files are read; an empty
		// one expands to nothing.
		return true;
	}

	@Override
	protected void doInputChanged(IReviewSummary oldInput, IReviewSummary newInput)
	{
		// On the first input oldInput is null and there are no registrations to remove.
		if (oldInput != null)
		{
			for (IScmMaterials materials : oldInput.getMaterials())
				for (IReviewSummaryChangelist changelist : materials.getChangelists())
					changelist.removeChangelistListener(listener);
		}
	}
}
