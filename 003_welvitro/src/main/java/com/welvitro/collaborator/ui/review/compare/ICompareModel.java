/*
 * Interface for the model behind a review compare editor. It exposes the review's configuration,
 * client globals, review file, refresh job and title. It also sets up an Eclipse
 * CompareConfiguration and builds the editor's input in prepareInput under a progress monitor.
 * Registered ICompareModelListener instances are the channel for reporting changes in the
 * after-file-modified state.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.collaborator.NotAllowedToAccessVersionContentException;
import com.welvitro.collaborator.jobs.FileRefreshJob;
import com.welvitro.collaborator.ui.review.IConversationContext;

import java.io.IOException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.ui.IReusableEditor;

public interface ICompareModel {
	public ICompareConfig getConfig();

	public IClientSystemGlobals getClientSystemGlobals();

	public IReviewFile getReviewFile();

	public FileRefreshJob getRefreshJob();

	public String getTitle();

	public void configure(CompareConfiguration cc);

	/**
	 * Builds the object the compare editor shows as its input. It takes a progress monitor and
	 * declares exceptions for server connectivity, IO, denied version access and workspace errors,
	 * so callers must handle each of them.
	 */
	public Object prepareInput(IProgressMonitor monitor)
			throws CollabClientServerConnectivityException,
			IOException, NotAllowedToAccessVersionContentException, CoreException;

	/**
	 * Gives the locator for the given conversation within this model's review file.
	 */
	public ILocator getLocator(IConversation convo);

	/**
	 * Returns the version for newly-created conversations
	 */
	public IVersion getNewConversationVersion();

	/**
	 * Whether the local post-version file is after the most recent saved version.
	 * Used with getLocalFile().
	 */
	public boolean isAfterVersionLocalFile();

	/**
	 * Whether the local post-version file is after the most recent saved version AND modified in the editor.
	 */
	public boolean isAfterFileModified();

	/**
	 * Adds a listener that receives afterFileModifiedChanged callbacks; remove it with
	 * removeCompareModelListener.
	 */
	public void addCompareModelListener(ICompareModelListener l);

	public void removeCompareModelListener(ICompareModelListener l);

	/**
	 * Receives the left and right version combo widgets, together with the editor and conversation
	 * context, so the implementation can tie version choices to the editor.
	 */
	public void configureVersionSelect(CCombo vsbLeftVersion,
			CCombo vsbRightVersion, IReusableEditor editor,
			IConversationContext context);

	/**
	 * Releases whatever the model holds once the compare editor no longer needs it.
	 */
	public void dispose();

	public IFile getLocalFile();
}
