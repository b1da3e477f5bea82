package com.welvitro.ccollab.client.commands;

import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A command that changes nothing: run when there is nothing to do, and used to reach the API.
 */
public class CommandNoop extends AbstractReviewCommand {
    /**
     * One shared instance. Running it does nothing, so every run is the same.
     */
    public static final CommandNoop INSTANCE = new CommandNoop();

    @Override
    protected void executeJson(IProgressMonitor monitor) {
    }
}
