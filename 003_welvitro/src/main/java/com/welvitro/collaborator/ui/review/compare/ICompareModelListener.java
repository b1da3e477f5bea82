/*
 * Callback telling listeners the model's after-file-modified flag has changed.
 */
package com.welvitro.collaborator.ui.review.compare;

public interface ICompareModelListener {
	public void afterFileModifiedChanged(boolean afterFileModified);
}
