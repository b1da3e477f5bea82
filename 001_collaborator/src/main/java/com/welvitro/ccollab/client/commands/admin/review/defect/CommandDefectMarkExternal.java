package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Marks a defect as tracked in an external system, such as a bug tracker, under a name there.
 */
public class CommandDefectMarkExternal extends AbstractDefectCommand {
    private String externalName;

    /**
     * @param externalName the defect's name in the external system, such as a bug number
     */
    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // The name is passed as given; the defect is named by its id, and the review only if one
        // was given.
        createJsonApi().commandsApi().markDefectExternal(getReviewIdIfGiven(), getDefectId(), externalName);
    }
}
