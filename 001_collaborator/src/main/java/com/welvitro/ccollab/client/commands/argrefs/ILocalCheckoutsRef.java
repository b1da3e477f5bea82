package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.scm.IScmLocalCheckout;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Names local files of working copies for a command.
 */
public interface ILocalCheckoutsRef {
    /**
     * @return the files named
     */
    List<File> getResolvedPaths();

    /**
     * @param previouslyModifiedFiles the files the review already holds changes of from this host
     * @return the checkouts of the files named
     */
    List<IScmLocalCheckout> getCheckouts(IScmOptions options, IAskUser askUser, List<File> previouslyModifiedFiles,
            IProgressMonitor monitor) throws CollabClientException;
}
