/*
 * Reopens a defect. getDefectId refuses a missing defect before the call, and getReviewIdIfGiven
 * supplies null when no review was named.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Marks a defect open again.
 */
public class CommandDefectMarkOpen extends AbstractDefectCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        createJsonApi().commandsApi().markDefectOpen(getReviewIdIfGiven(), getDefectId());
    }
}
