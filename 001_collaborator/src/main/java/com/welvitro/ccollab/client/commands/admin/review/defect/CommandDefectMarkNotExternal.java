package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Brings a defect that was tracked in an external system back into the review, open.
 */
public class CommandDefectMarkNotExternal extends AbstractDefectCommand {
    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // Takes no name, unlike markDefectExternal; a null review id is allowed here too.
        createJsonApi().commandsApi().markDefectNotExternal(getReviewIdIfGiven(), getDefectId());
    }
}
