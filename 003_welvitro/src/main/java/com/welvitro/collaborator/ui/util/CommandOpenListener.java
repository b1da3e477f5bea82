/*
 * Opens viewer elements by running one command with fixed parameters on the whole list. If any
 * element is a review summary file whose source is Simulink, it shows a warning instead and runs
 * the command for none of the elements.
 */
package com.welvitro.collaborator.ui.util;

import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.review.materials.ReviewSummaryFile;
import com.welvitro.jface.IOpenListener2;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.services.IServiceLocator;

public class CommandOpenListener<E> implements IOpenListener2<E> {
	private final IServiceLocator serviceLocator;
	private final String commandId;
	private final Map<String, Object> commandParams;

	public CommandOpenListener(IServiceLocator serviceLocator, String commandId) {
		this(serviceLocator, commandId, Collections.<String, Object> emptyMap());
	}

	public CommandOpenListener(IServiceLocator serviceLocator, String commandId, Map<String, Object> commandParams) {
		this.serviceLocator = serviceLocator;
		this.commandId = commandId;
		this.commandParams = commandParams;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvitro.jface.IOpenListener2#open(java.util.List)
	 */
	public void open(List<E> elements) {
		try {
			
			boolean isSimulink = false;
			// The scan stops at the first Simulink file; elements of other types never block the
			// command.
			for (E e : elements) {
				if (e instanceof ReviewSummaryFile) {
					ReviewSummaryFile reviewSummaryFile = (ReviewSummaryFile) e;
					IReviewSummaryFile file = reviewSummaryFile.getFile();
					
					if (file.getFileSource() == FileSource.SIMULINK) {
						isSimulink = true;
						break;
					}
				}
			}
			
			if (isSimulink) {
				CollaboratorUI.openWarning(CollaboratorUI.getShell(),
						"This file was uploaded as a Simulink archive, please use web version of Collaborator for review");
			} else
				PlatformUIUtils.executeCommand(serviceLocator, commandId, commandParams, elements);
		} catch (ExecutionException e) {
			// Execution failures are only logged, and the user sees no dialog.
			CollaboratorUI.log("Error opening " + elements, e);
		}
	}
}
