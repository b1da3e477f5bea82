/*
 * Checked tree viewer that treats the checked leaves as the real selection: refreshes restore
 * them, and they can be revealed by expanding their ancestors.
 */
package com.welvitro.collaborator.ui.changes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class ScmTreeViewer extends ContainerCheckedTreeViewer
{
    public ScmTreeViewer(Tree tree)
    {
        super(tree);
    }

	@Override
	public Object[] getFilteredChildren(Object parentElementOrTreePath) {
		return super.getFilteredChildren(parentElementOrTreePath);
	}
	
	/**
	 * Re-checks the leaves that were checked before the update, even if the update throws.
	 */
	protected void preservingSelection(Runnable updateCode) {
		Object[] selIDs = getCheckedLeaves();
        
        try {
            updateCode.run();
        } finally {
            setCheckedElements(selIDs);
        }
	}
	
	@SuppressWarnings("unchecked")
	public Object[] getCheckedLeaves() {
		Object[] children = getCheckedElements();
		// An element with no unfiltered children counts as a leaf, so a folder whose children are
		// all filtered out is returned too.
		List newList = new ArrayList(children.length);
		
		// Only add those that are leaves
		for(int i = 0 ; i < children.length ; i++)
            if (getFilteredChildren(children[i]).length == 0)
				newList.add( children[i] );
				
		return newList.toArray();
	}
	
	public void expandCheckedLeaves()
	{
		for (Object checked : getCheckedLeaves())
			expandElementAndParents(checked);
	}
	
	private void expandElementAndParents(Object element)
	{
		// Stops at an element that is already expanded; otherwise expands its ancestors first,
		// from the top down.
		if (getExpandedState(element))
			return;
		
		Object parent = getParentElement(element);
		if (parent != null && !getExpandedState(parent))
			expandElementAndParents(parent);
		setExpandedState(element, true);
	}

}
