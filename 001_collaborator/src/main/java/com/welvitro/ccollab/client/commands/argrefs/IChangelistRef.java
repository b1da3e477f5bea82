package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Names a changelist of an SCM for a command.
 */
public interface IChangelistRef {
    /**
     * @return the changelist, found in the working copy's SCM
     */
    IScmChangelist getChangelist(IScmClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException;
}
