/*
 * Viewer filter that keeps only the given files and every ancestor the tree content provider
 * reports for them, so the folders leading to a changed or reverted file stay visible.
 */
package com.welvitro.collaborator.ui.changes;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ChangedAndRevertedFilter extends ViewerFilter {
	
	Set<IAdaptable> changedAndReverted = new HashSet<IAdaptable>();
	
	public ChangedAndRevertedFilter(Collection<? extends IAdaptable> changedAndRevertedFiles, ITreeContentProvider treeProvider) {
		for(IAdaptable file : changedAndRevertedFiles) {
			IAdaptable i = file;
			// Climbs until getParent returns null.
			while( i != null) {
				changedAndReverted.add(i);
				i = (IAdaptable) treeProvider.getParent(i);
			}
		}
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return changedAndReverted.contains(element);
	}
}
