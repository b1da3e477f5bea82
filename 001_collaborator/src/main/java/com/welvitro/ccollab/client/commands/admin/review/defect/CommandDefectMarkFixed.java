/*
 * Marks a defect fixed. It sends the defect's id, and the review id or null when no review was
 * given, to the JSON commands API.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Marks a defect fixed.
 */
public class CommandDefectMarkFixed extends AbstractDefectCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        createJsonApi().commandsApi().markDefectFixed(getReviewIdIfGiven(), getDefectId());
    }
}
