/*
 * Runs git diff with the user's arguments in a git working copy and adds the result to an existing
 * review as one changelist. executeJson checks the configuration type and builds the command text.
 * It then asks the configuration for the diff, labels the change with that text, converts it to
 * JSON and passes it to the inherited addChangelists. Progress spends 70 of 100 units on the diff,
 * and the monitor is closed in a finally block.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.google.gson.JsonArray;
import com.welvitro.ccollab.client.commands.AbstractAddChangelistsCommand;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmCommitInfo;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.scm.impl.git.GitClientConfiguration;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adds what "git diff" with the user's arguments shows (for example "main feature" for the
 * difference between two branches) to a review, as one changelist whose comment is the command.
 */
public class CommandAddGitDiffs extends AbstractAddChangelistsCommand {
    public static final AddScmDiffsCommandDescriptor DESCRIPTOR = new AddScmDiffsCommandDescriptor("git diff",
            Arrays.asList("--name-only", "--name-status", "--stat", "--numstat", "--shortstat", "--dirstat", "--summary",
                    "--patch", "--no-index", "--output"));

    private final IScmClientConfiguration clientConfig;
    private String[] userDiffArgs = new String[0];

    public CommandAddGitDiffs(IScmClientConfiguration clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * @param userDiffArgs the arguments to give git diff, one per element
     */
    public void setUserDiffArgs(String[] userDiffArgs) {
        this.userDiffArgs = userDiffArgs;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // The cast below relies on this check. Any other SCM configuration is refused before any
        // server call or monitor task begins.
        if (!(clientConfig instanceof GitClientConfiguration)) {
            throw new CollabClientInvalidInputException("git diffs can only be added from a git working copy");
        }
        int reviewId = getReviewId();
        // Joins the command name with the space-joined arguments, then trims. With no arguments
        // the result is "git diff" rather than "git diff ", and with {"main", "feature"} it is
        // "git diff main feature".
        String command = StringUtils.join(new Object[] { DESCRIPTOR.getHumanReadableCommandName(), StringUtils.join(userDiffArgs, ' ') }, ' ').trim();
        monitor.beginTask("Adding '" + command + "' to Review #" + reviewId, 100);
        try {
            CollaboratorJsonApi api = createJsonApi();
            // Read from the server before the diff runs, then handed to Scm.toJson with the
            // change.
            String binaryFilePatterns = getBinaryFilePatterns(api);
            ScmMultiVersionChange change = ((GitClientConfiguration) clientConfig).diff(null, null, userDiffArgs);
            monitor.worked(70);
            // The command text becomes the changelist's comment, and the other commit info parts
            // are left null.
            change.setCommitInfo(new ScmCommitInfo(null, command, null));
            JsonArray changelists = new JsonArray();
            // An empty diff only records a warning, yet addChangelists is still called, with an
            // empty array.
            if (change.isEmpty()) {
                addWarning("'" + command + "' shows no changes");
            } else {
                changelists.add(Scm.toJson(binaryFilePatterns, change, clientConfig.getScmSystem(),
                        clientConfig.getServerConfiguration(null, null, monitor), false, monitor));
            }
            addChangelists(api, reviewId, changelists);
        } finally {
            // Runs even when the diff or the upload throws, so the task begun above is always
            // closed.
            monitor.done();
        }
    }
}
