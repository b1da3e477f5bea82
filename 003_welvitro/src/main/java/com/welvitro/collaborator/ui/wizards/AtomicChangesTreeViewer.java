/*
 * Shows SCM changelists as rows of a check-box tree, with each changelist's file versions under it
 * and each version's earlier history under that. The Column enum supplies the header text, width
 * weight and cell text for the four columns, and the label provider picks the constant whose index
 * matches the requested column. The content provider queries the SCM on each call to expand
 * changelists into versions and versions into their history. Two listeners on the Tree manage
 * check marks: expanding a version checks a history entry if none is checked, and selecting a
 * history entry unchecks its siblings.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.preferences.PrefsHelper;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class AtomicChangesTreeViewer extends TreeViewer
{
	/**
	 * Each index must match the order in which the constructor creates TreeColumns, which follows
	 * values(). Here ID, AUTHOR, DATE and COMMENT are 0 to 3, so the label provider's lookup by
	 * index finds the right constant.
	 */
	enum Column
	{
		/**
		 * Changelists show their id and versions show their depot path in this column; any other
		 * element gets an empty cell.
		 */
		ID(0, "ID", 100)
		{
			public String getValue(Object element)
			{
				if (element instanceof IScmChangelist)
					return ((IScmChangelist)element).getId();

				if (element instanceof IScmVersion)
					return ((IScmVersion)element).getDepotPath();

				return "";
			}
		},
		AUTHOR(1, "Author", 20)
		{
			public String getValue(Object element)
			{
				if (element instanceof IScmChangelist)
					return ((IScmChangelist)element).getCommitInfo().getAuthor();
				
				if (element instanceof IScmVersion)
				{
					try
					{
						// Commit info is fetched from the SCM with no progress reporting. On
						// ScmCommunicationException the error is logged and the cell falls through
						// to an empty string.
						return ((IScmVersion)element).getCommitInfo(new NullProgressMonitor()).getAuthor();
					}
					catch (ScmCommunicationException e)
					{
						CollaboratorUI.log("Error while geting author of scmVersion ", e);
					}
				}
				
				return "";
			}
		},
		DATE(2, "Date", 20)
		{
			public String getValue(Object element)
			{
				if (element instanceof IScmChangelist) {
					IScmChangelist changelist = (IScmChangelist)element;
					Date changelistDate = changelist.getCommitInfo().getDate();
					
					// A changelist with no date shows an empty cell instead of passing null to the
					// formatter.
					if (changelistDate == null)
						return "";
					else
						return DateFormat.getDateTimeInstance().format(changelistDate);
				}
					
				if (element instanceof IScmVersion)
				{
					try
					{
						IScmVersion version = (IScmVersion)element;
						IScmCommitInfo commitInfo = version.getCommitInfo(new NullProgressMonitor());
						Date commitDate = commitInfo.getDate();
						String commitDateStr = "";
						if (commitDate != null)
						{
							// Uses the default locale's date-time style, so the text differs
							// between machines.
							commitDateStr = DateFormat.getDateTimeInstance().format(commitDate);
						}
	
						return commitDateStr;
					}
					catch (ScmCommunicationException e)
					{
						CollaboratorUI.log("Error while getting date of scmVersion ", e);
					}
				}

				return "";
			}
		},
		COMMENT(3, "Comment", 20)
		{
			public String getValue(Object element)
			{
				if (element instanceof IScmChangelist)
					return ((IScmChangelist)element).getCommitInfo().getComment();
				
				if (element instanceof IScmVersion)
				{
					try
					{
						IScmVersion version = (IScmVersion)element;
						IScmCommitInfo commitInfo = version.getCommitInfo(new NullProgressMonitor());
						return commitInfo.getComment();
					}
					catch (ScmCommunicationException e)
					{
						CollaboratorUI.log("Error while getting comment of scmVersion ", e);
					}
				}
				
				return "";
			}
		};

		public final int index;
		public final String text;
		/**
		 * Relative share of the tree width, passed to TableLayout as ColumnWeightData. With
		 * weights 100, 20, 20 and 20, ID gets 100/160, or 62.5%, and each other column gets 12.5%.
		 */
		public final int weight;

		Column(int index, String text, int weight)
		{
			this.index = index;
			this.text = text;
			this.weight = weight;
		}

		public abstract String getValue(Object element);
	}

	public AtomicChangesTreeViewer(Composite parent, int style)
	{
		// The caller's style is ORed with CHECK, which gives every item a check box, and MULTI,
		// which allows more than one row to be selected.
		super( new Tree(parent, style | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.CHECK | SWT.MULTI));
		Tree tree = getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		TableLayout layout = new TableLayout();
		tree.setLayout(layout);
		
		for (Column column : Column.values())
		{
			TreeColumn col = new TreeColumn(tree, SWT.LEFT);
			col.setText(column.text);
			col.setMoveable(true);
			col.setResizable(true);
			col.setData("level", "changelist");
			layout.addColumnData(new ColumnWeightData(column.weight, true));
		}
		
		//When a changelist is expanded all versions of it get checked
		tree.addListener(SWT.Expand, new Listener()  
		{
			public void handleEvent(Event event)
			{
				TreeItem item = (TreeItem)event.item;
				if(item.getData() instanceof IScmChangelist)
				{
					for(TreeItem childItem : item.getItems())
					{
						// The children of a changelist item are cast to IScmVersion. Their text is
						// set directly to the depot path with the other three cells blank, and
						// each child is checked.
						IScmVersion version = (IScmVersion)childItem.getData();
						childItem.setText(new String[]{version.getDepotPath(), "","",""});
						childItem.setChecked(true);
					}
				}
				else if (item.getData() instanceof IScmVersion && item.getParentItem().getData() instanceof IScmChangelist)
				{
					// This branch handles a version under a changelist, whose children are history
					// entries. If none of them is checked, the first one is checked, so an
					// expanded version never has an empty check state.
					TreeItem[] childrenItems = item.getItems();
					if(childrenItems.length > 0)
					{
						boolean checked = false;
						for(TreeItem childItem : item.getItems())
						{
							if(childItem.getChecked())
							{
								checked = true;
								break;
							}
						}
						if(!checked)
						{
							childrenItems[0].setChecked(true);
						}
						return;
					}
				}
			}
		});
		//Only one version may be checked
		tree.addListener(SWT.Selection, new Listener()  
		{
			public void handleEvent(Event event)
			{
				// The event detail is not tested, so both row clicks and check-box clicks reach
				// this code.
				TreeItem item = (TreeItem)event.item;
				
				if( item.getData() instanceof IScmVersion )
				{
					if (item.getParentItem().getData() instanceof IScmChangelist)
					{
						// A version directly under a changelist is forced back to checked, so a
						// click cannot uncheck it.
						item.setChecked(true);
						
					}
					else if (item.getParentItem().getData() instanceof IScmVersion)
					{	
						// Clearing every sibling before checking the clicked item leaves exactly
						// one checked history entry per version.
						for(TreeItem childItem : item.getParentItem().getItems())
						{
							childItem.setChecked(false);
						}
						item.setChecked(true);
					}
				}
			}
		});

		setContentProvider(new TreeViewContentProvider());
		setLabelProvider(new AtomicChangeLabelProvider());
	}
	
	private static class AtomicChangeLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		public String getColumnText(Object element, int columnIndex)
		{
			// The search runs through values() in order. An index with no matching constant throws
			// instead of returning empty text.
			for (Column column : Column.values())
			{
				if (columnIndex == column.index)
				{
					return column.getValue(element);
				}
			}

			throw new RuntimeException("Unexpected table column index: " + columnIndex);
		}
	}

	private static class TreeViewContentProvider implements ITreeContentProvider
	{
		private static Object[] EMPTY_ARRAY = new Object[0];
		/**
		 * The preference is read once, when the class is initialized, and is narrowed to int.
		 */
		private static int FILE_HISTORY_DEPTH = new Long(PrefsHelper.getPrefs().getFileHistoryDepth()).intValue();
		
		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		public Object[] getChildren(Object element)
		{
			try
			{
				if(element instanceof IScmChangelist)
				{
					return ((IScmChangelist)element).getVersions(null).toArray();
				} else if(element instanceof IScmVersion)
				{
					List<IScmVersion> histList = ((IScmVersion)element).getHistory(FILE_HISTORY_DEPTH, null);
					// The first history entry is dropped because it is treated as the version
					// itself. For example, a history of five entries yields four children. An
					// empty list throws here; the exception is caught below and logged.
					histList.remove(0);
					return histList.toArray();
				}
			}
			catch (Exception e)
			{
				CollaboratorUI.log("Error while geting children for arg0 " + element , e);
			}
			// Both failures and unknown element types return null, not EMPTY_ARRAY.
			return null;
		}

		public Object[] getElements(Object inputElement)
		{
			// The input must be a List whose items become the top-level rows. Any other input
			// shows an empty tree.
			if(inputElement instanceof List<?>)
			{
				return ((List<?>)inputElement).toArray();
			}
			return EMPTY_ARRAY;
		}

		public Object getParent(Object element)
		{
			// No parent is ever reported, so the viewer cannot walk upward from an element.
			return null;
		}

		public boolean hasChildren(Object element)
		{
			// Changelists always claim children without asking the SCM. Versions fetch their
			// history on every call, and hasChildren keeps the same "more than one entry" rule as
			// getChildren.
			if(element instanceof IScmChangelist)
				return true;
			else if(element instanceof IScmVersion)
			{
				IScmVersion version = (IScmVersion)element;
				List<IScmVersion> histVersions;
				try
				{
					histVersions = version.getHistory(FILE_HISTORY_DEPTH, null);
					// One entry or none means nothing to list after removing the version itself,
					// so no expand arrow is shown.
					if (histVersions.size() <= 1)
						return false;
					else
						return true;
				}
				catch (ScmCommunicationException e)
				{
					// On failure the error is logged and the method falls through to false, so no
					// expand arrow is shown.
					CollaboratorUI.log("Error while getting history for version " + version, e);
				}
			}
			return false;
		}
		
	}

}
