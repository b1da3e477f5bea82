/*
 * Deletes a defect by its id. The review id is sent only when one was given, and null otherwise.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Deletes a defect from its review.
 */
public class CommandDefectDelete extends AbstractDefectCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        createJsonApi().commandsApi().deleteDefect(getReviewIdIfGiven(), getDefectId());
    }
}
