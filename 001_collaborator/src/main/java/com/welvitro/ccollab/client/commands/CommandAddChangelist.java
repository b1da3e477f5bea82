package com.welvitro.ccollab.client.commands;

import com.google.gson.JsonArray;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.ScmMultiVersionChange;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Adds changelists of an SCM (for git, commits) to a review, each as one changelist of the review
 * with every file it changed, before and after. Include and exclude masks (wildcards on the file
 * name, or on the path when they hold a '/') choose the files.
 */
public class CommandAddChangelist extends AbstractAddChangelistsCommand {
    private final IScmClientConfiguration clientConfig;
    /**
     * Empty by default. An empty list sends nothing but still records the review and sets the
     * result message.
     */
    private IChangelistRef[] changelists = new IChangelistRef[0];
    private boolean ignoreEmptyChangelists;
    private boolean postCommit;
    private List<String> includeMasks = Collections.emptyList();
    private List<String> excludeMasks = Collections.emptyList();

    public CommandAddChangelist(IScmClientConfiguration clientConfig) {
        this.clientConfig = clientConfig;
    }

    public void setChangelists(IChangelistRef[] changelists) {
        this.changelists = changelists;
    }

    /**
     * @param ignoreEmptyChangelists whether a changelist without files (after the masks) is left
     *            out with a warning rather than failing the command
     */
    public void setIgnoreEmptyChangelists(boolean ignoreEmptyChangelists) {
        this.ignoreEmptyChangelists = ignoreEmptyChangelists;
    }

    /**
     * @param postCommit whether the changelists are submitted to the SCM server already
     */
    public void setPostCommit(boolean postCommit) {
        this.postCommit = postCommit;
    }

    /**
     * @param includeMasks null or empty for every file, else only the files one of them matches
     */
    public void setIncludeMasks(List<String> includeMasks) {
        // Null is stored as an empty list, so filter can join the masks without a null check.
        this.includeMasks = includeMasks != null ? includeMasks : Collections.<String> emptyList();
    }

    /**
     * @param excludeMasks null or empty for none, else the files none of them matches
     */
    public void setExcludeMasks(List<String> excludeMasks) {
        this.excludeMasks = excludeMasks != null ? excludeMasks : Collections.<String> emptyList();
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        int reviewId = getReviewId();
        CollaboratorJsonApi api = createJsonApi();
        // All 100 units go to the sub-monitor below, which shares them out among the changelists.
        monitor.beginTask("Adding " + clientConfig.getScmSystem().getSubmittedAtomicChangelistsText() + " to Review #" + reviewId, 100);
        try {
            String binaryFilePatterns = getBinaryFilePatterns(api);
            // Obtained once and shared by every changelist.
            IScmConnectionParameters connection = clientConfig.getServerConfiguration(null, null, monitor);
            JsonArray changelistsJson = new JsonArray();
            IteratorWithProgress<IChangelistRef> itr = IteratorWithProgress.getIterator(Arrays.asList(changelists),
                    "Reading " + clientConfig.getScmSystem().getSubmittedAtomicChangelistsText(), new SubProgressMonitor(monitor, 100));
            while (itr.hasNext()) {
                IScmChangelist changelist = itr.next().getChangelist(clientConfig, itr.getIterationProgressMonitor());
                ScmMultiVersionChange change = filter(changelist.getChange(itr.getIterationProgressMonitor()));
                // Emptiness is judged after the masks, so a changelist whose files are all
                // excluded counts as empty.
                if (change.isEmpty()) {
                    String message = clientConfig.getScmSystem().formatChangelist(changelist.getId()) + " has no files to add";
                    // This fails the whole command before anything is sent. Changelists already
                    // read are not added either.
                    if (!ignoreEmptyChangelists) {
                        throw new CollabClientInvalidInputException(message);
                    }
                    // The changelist is left out, and its warning becomes part of the result
                    // message.
                    addWarning(message);
                    continue;
                }
                changelistsJson.add(Scm.toJson(binaryFilePatterns, change, clientConfig.getScmSystem(), connection, postCommit,
                        itr.getIterationProgressMonitor()));
            }
            // All changelists are sent together in one call, only after every one of them has been
            // read.
            addChangelists(api, reviewId, changelistsJson);
        } finally {
            monitor.done();
        }
    }

    /**
     * @return the change with only the files the masks let through
     */
    private ScmMultiVersionChange filter(ScmMultiVersionChange change) {
        // The masks are joined with commas and parsed again, so a mask that itself holds a comma
        // becomes several masks. The join runs again for every changelist.
        List<String> include = Scm.parsePatterns(String.join(",", includeMasks));
        List<String> exclude = Scm.parsePatterns(String.join(",", excludeMasks));
        ScmMultiVersionChange filtered = new ScmMultiVersionChange();
        // The id and commit information are kept, so the filtered change still names its
        // changelist.
        filtered.setId(change.getId());
        filtered.setCommitInfo(change.getCommitInfo());
        for (ScmMultiVersionChange.FileChange file : change.getFiles()) {
            // An empty include list lets every file through. Exclusion always wins: a file
            // matching both an include and an exclude mask is dropped.
            if ((include.isEmpty() || Scm.matches(file.getPath(), include)) && !Scm.matches(file.getPath(), exclude)) {
                filtered.addFile(file);
            }
        }
        return filtered;
    }
}
