/*
 * Wraps a changelist object that is already in hand, so it can be passed wherever a changelist
 * reference is expected.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Names a changelist that was read from the SCM already.
 */
public class ChangelistRefByObject implements IChangelistRef {
    private final IScmChangelist changelist;

    public ChangelistRefByObject(IScmChangelist changelist) {
        this.changelist = changelist;
    }

    /**
     * Ignores its arguments and does no SCM work, so it never throws ScmCommunicationException.
     */
    public IScmChangelist getChangelist(IScmClientConfiguration clientConfig, IProgressMonitor monitor) {
        return changelist;
    }
}
