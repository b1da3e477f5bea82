/*
 * Builds the review materials tree. A composite holds a multi-select tree viewer with a weighted
 * "Materials" column plus one fixed-width column per participant who has a user. Label, sort,
 * content, context-menu and open handlers are registered per element class, and then the review
 * summary is set as input. Toolbar actions switch the children style and expand or collapse
 * everything. Static helpers keep per-viewer settings in the viewer's data slots, keyed by class
 * name: the children style and a consolidation method for each SCM materials entry. Content
 * providers read these settings, so they must be set before the input.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.collaborator.jobs.ReviewRefreshJob;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.collaborator.ui.util.CommandOpenListener;
import com.welvitro.collections.PathTree.ChildrenStyle;
import com.welvitro.jface.MultiActionProvider;
import com.welvitro.jface.MultiContentProvider;
import com.welvitro.jface.MultiLabelProvider;
import com.welvitro.jface.MultiOpenListener;
import com.welvitro.jface.MultiViewerComparator;
import com.welvitro.jface.TreeViewer2;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IWorkbenchPartSite;

public class MaterialsWidget extends Composite
{
	/**
	 * Id under which the tree's context menu is registered with the workbench site, so other
	 * contributions can target it.
	 */
	public static final String MENU_ID = "com.welvitro.collaborator.ui.editors.ReviewEditor.materials";

	private final TreeViewer2<IReviewSummary, Object> commonViewer;

	public MaterialsWidget(Composite parent, int style, IToolBarManager toolBarManager, IReviewSummary reviewSummary,
	                       ReviewRefreshJob refreshJob, IWorkbenchPartSite site)
	{
		super(parent, style);

		setLayout(new FillLayout());

		commonViewer = TreeViewer2.create(this, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		Tree tree = commonViewer.getControl();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		TableLayout layout = new TableLayout();
		TreeColumn column = new TreeColumn(tree, SWT.NONE);
		column.setMoveable(false);
		column.setText("Materials");
		// Weight 100, minimum 1 pixel, resizable: the materials column absorbs whatever width the
		// fixed participant columns leave.
		layout.addColumnData(new ColumnWeightData(100, 1, true));
		// Participants without a user get no column. The label provider applies the same filter
		// over the same list, so column i + 1 shows the i-th participant with a user.
		for (IReviewParticipant participant : reviewSummary.getParticipants())
		{
			if (participant.getUser() == null)
				continue;
			column = new TreeColumn(tree, SWT.CENTER);
			column.setMoveable(false);
			column.setText(participant.getUser().getInitials());
			// pack sizes the column to its header, which is the initials, because the tree has no
			// items yet. That width is then fixed in the layout.
			column.pack();
			int idealSize = column.getWidth();
			layout.addColumnData(new ColumnPixelData(idealSize, false));
		}
		tree.setLayout(layout);

		// Set before any content is requested; getChildrenStyle returns null until a style has
		// been stored.
		setChildrenStyle(commonViewer.getInner(), ChildrenStyle.COMPRESSED_TREE);

		MultiLabelProvider labelProvider = new MultiLabelProvider();
		labelProvider.set(IScmMaterials.class, new ScmMaterialsLabelProvider());
		labelProvider.set(IReviewSummaryChangelist.class, new ReviewSummaryChangelistLabelProvider());
		labelProvider.set(ReviewSummaryFolder.class, new ReviewSummaryFolderLabelProvider());
		labelProvider.set(ReviewSummaryFile.class, new ReviewSummaryFileLabelProvider());
		labelProvider.set(IConversationSummary.class, new ConversationSummaryLabelProvider());
		commonViewer.setLabelProvider(labelProvider);

		MultiViewerComparator viewerComparator = new MultiViewerComparator();
		viewerComparator.set(IReviewSummaryChangelist.class, new ReviewSummaryChangelistViewerComparator());
		// One comparator instance serves both folder and file nodes, so the two are ordered by a
		// single rule.
		ReviewSummaryFolderViewerComparator folderOrFileViewerComparator = new ReviewSummaryFolderViewerComparator();
		viewerComparator.set(ReviewSummaryFolder.class, folderOrFileViewerComparator);
		viewerComparator.set(ReviewSummaryFile.class, folderOrFileViewerComparator);
		viewerComparator.set(IConversationSummary.class, new ConversationSummaryViewerComparator());
		commonViewer.setComparator(viewerComparator);

		MultiContentProvider<IReviewSummary> contentProvider = new MultiContentProvider<IReviewSummary>();
		contentProvider.setRoot(new ReviewSummaryMaterialsContentProvider());
		contentProvider.add(IScmMaterials.class, new ScmMaterialsContentProvider());
		contentProvider.add(IReviewSummaryChangelist.class, new ReviewSummaryChangelistContentProvider());
		contentProvider.add(ReviewSummaryFolder.class, new ReviewSummaryFolderContentProvider());
		contentProvider.add(ReviewSummaryFile.class, new ReviewSummaryFileContentProvider());
		commonViewer.setContentProvider(contentProvider);

		MultiActionProvider contextMenuProvider = new MultiActionProvider();
		// Only SCM materials rows contribute their own actions; the refresh job is passed so those
		// actions can trigger a review refresh.
		contextMenuProvider.add(IScmMaterials.class, new ScmMaterialsActionProvider(commonViewer, refreshJob));
		MenuManager menuManager = commonViewer.setContextMenuProvider(contextMenuProvider);
		// Registering the menu lets the workbench add extension contributions under MENU_ID.
		site.registerContextMenu(MENU_ID, menuManager, commonViewer.getInner());

		MultiOpenListener openListener = new MultiOpenListener();
		// Files and conversations both run the open-review-file command when opened.
		openListener.set(ReviewSummaryFile.class,
						 new CommandOpenListener<ReviewSummaryFile>(site, CollaboratorUI.COMMAND_OPEN_REVIEW_FILE_ID));
		openListener.set(IConversationSummary.class,
						 new CommandOpenListener<IConversationSummary>(site, CollaboratorUI.COMMAND_OPEN_REVIEW_FILE_ID));
		commonViewer.addOpenListener(openListener);

		// The input must come last: setting it makes the content providers build children using
		// the style and providers configured above.
		commonViewer.setInput(reviewSummary);
		commonViewer.getInner().expandAll();

		initActions(toolBarManager);
	}

	/**
	 * Adds the view-style drop-down plus expand and collapse buttons; update(false) at the end
	 * makes the new items appear on the toolbar.
	 */
	private void initActions(IToolBarManager toolBarManager)
	{
		ToolBarPopupMenuAction childrenStyleAction = new ToolBarPopupMenuAction("View", CollaboratorUI.getImageDescriptor(Constants.IMG_CHILDREN_STYLE));
		// One radio item per ChildrenStyle value; each item decides its own checked state from the
		// viewer's current style.
		for (ChildrenStyle childrenStyle : ChildrenStyle.values())
			childrenStyleAction.addPopupMenuItem(new ToggleChildrenStyleAction(childrenStyle));
		toolBarManager.add(childrenStyleAction);

		toolBarManager.add(new Action("Expand All", CollaboratorUI.getImageDescriptor(Constants.IMG_EXPAND_ALL))
		{
			@Override
			public void run()
			{
				commonViewer.getInner().expandAll();
			}
		});

		toolBarManager.add(new Action("Collapse All", CollaboratorUI.getImageDescriptor(Constants.IMG_COLLAPSE_ALL))
		{
			@Override
			public void run()
			{
				commonViewer.getInner().collapseAll();
			}
		});

		toolBarManager.update(false);
	}

	public ISelectionProvider getSelectionProvider()
	{
		return commonViewer.getInner();
	}

	/**
	 * Creates the map on first use and stores it on the viewer, so all callers share it. The
	 * WeakHashMap lets entries go once an SCM materials object is no longer referenced elsewhere.
	 */
	private static Map<IScmMaterials, ScmConsolidationMethod> getConsolidationMethods(Viewer viewer)
	{
		@SuppressWarnings("unchecked")
		Map<IScmMaterials, ScmConsolidationMethod> map = (Map<IScmMaterials, ScmConsolidationMethod>) viewer.getData(ScmConsolidationMethod.class
				.getName());
		if (map == null)
		{
			map = new WeakHashMap<IScmMaterials, ScmConsolidationMethod>();
			viewer.setData(ScmConsolidationMethod.class.getName(), map);
		}
		return map;
	}

	static ScmConsolidationMethod getConsolidationMethod(Viewer viewer, IScmMaterials scmMaterials)
	{
		// Without a stored choice, the materials' own default method is used, and that default is
		// not written to the map.
		ScmConsolidationMethod consolidationMethod = getConsolidationMethods(viewer).get(scmMaterials);
		if (consolidationMethod == null)
			consolidationMethod = scmMaterials.getDefaultConsolidationMethod();
		return consolidationMethod;
	}

	static void setConsolidationMethod(Viewer viewer, IScmMaterials scmMaterials, ScmConsolidationMethod consolidationMethod)
	{
		getConsolidationMethods(viewer).put(scmMaterials, consolidationMethod);
	}

	/**
	 * Returns null if no style has ever been stored on this viewer.
	 */
	static ChildrenStyle getChildrenStyle(Viewer viewer)
	{
		return (ChildrenStyle) viewer.getData(ChildrenStyle.class.getName());
	}

	static void setChildrenStyle(Viewer viewer, ChildrenStyle childrenStyle)
	{
		viewer.setData(ChildrenStyle.class.getName(), childrenStyle);
	}

	private class ToggleChildrenStyleAction extends Action
	{
		private final ChildrenStyle childrenStyle;

		/**
		 * Called from initActions after the constructor has stored COMPRESSED_TREE, so that
		 * style's item starts checked.
		 */
		public ToggleChildrenStyleAction(ChildrenStyle childrenStyle)
		{
			super(childrenStyle.displayName, AS_RADIO_BUTTON);
			this.childrenStyle = childrenStyle;
			setChecked(getChildrenStyle(commonViewer.getInner()) == childrenStyle);
		}

		@Override
		public void run()
		{
			// JFace also runs a radio action when it becomes unchecked, so only the newly checked
			// item applies its style.
			if (isChecked())
			{
				setChildrenStyle(commonViewer.getInner(), childrenStyle);
				// refresh(true) also updates labels. The refresh makes content providers rebuild
				// children in the new style, and expandAll reopens the rebuilt nodes.
				commonViewer.refresh(true);
				commonViewer.getInner().expandAll();
			}
		}
	}
}
