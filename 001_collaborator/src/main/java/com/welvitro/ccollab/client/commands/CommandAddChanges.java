/*
 * Builds one changelist per working copy from the given file specs and uploads them all to a
 * review in one call. It first asks the server which local paths the review already holds from
 * this host. It then expands each spec into checkouts and groups them by client configuration, in
 * the order each configuration first appears. Each group is turned into JSON and the groups are
 * added together. The 100 progress units are split 5/15/60/10 across these stages.
 */
package com.welvitro.ccollab.client.commands;

import com.google.gson.JsonArray;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.commands.argrefs.ILocalCheckoutsRef;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Adds local files to a review: each as it is on disk, with the version of its SCM it is based
 * on. The files of each working copy go up as one changelist. A file the review holds a change of
 * from this host already, and that is back at its base version, goes up as reverted.
 */
public class CommandAddChanges extends AbstractAddChangelistsCommand {
    /**
     * Starts as an empty array so that, if no specs were set, executeJson finds no checkouts and
     * warns instead of failing on null.
     */
    private ILocalCheckoutsRef[] fileSpecs = new ILocalCheckoutsRef[0];

    public void setFileSpecs(ILocalCheckoutsRef[] fileSpecs) {
        this.fileSpecs = fileSpecs;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        int reviewId = getReviewId();
        CollaboratorJsonApi api = createJsonApi();
        monitor.beginTask("Adding files to Review #" + reviewId, 100);
        try {
            // The review's files already uploaded from this host, matched by client GUID. Each
            // checkout's local path is looked up in this list later, so only this host's earlier
            // uploads count.
            List<File> previouslyModifiedFiles = DataModelUtils.getReviewLocalPaths(
                    api.reviewApi().reviewMaterialsApi().getLocalFiles(reviewId, ConfigUtils.getClientGuid()));
            String binaryFilePatterns = getBinaryFilePatterns(api);
            monitor.worked(5);

            List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>();
            // Expands each spec into checkouts in spec order, sharing 15 of the 100 units across
            // the specs.
            IteratorWithProgress<ILocalCheckoutsRef> specs = IteratorWithProgress.getIterator(Arrays.asList(fileSpecs),
                    "Finding files", new SubProgressMonitor(monitor, 15));
            while (specs.hasNext()) {
                checkouts.addAll(specs.next().getCheckouts(getScmOptions(), null, previouslyModifiedFiles,
                        specs.getIterationProgressMonitor()));
            }

            // Keyed by client configuration, so all checkouts of one working copy land in one
            // changeset. LinkedHashMap keeps the changelists in the order their working copies
            // first appeared.
            Map<IScmClientConfiguration, ScmChangeset> changesets = new LinkedHashMap<IScmClientConfiguration, ScmChangeset>();
            Map<IScmClientConfiguration, IScmLocalCheckout> firstCheckouts = new LinkedHashMap<IScmClientConfiguration, IScmLocalCheckout>();
            IteratorWithProgress<IScmLocalCheckout> itr = IteratorWithProgress.getIterator(checkouts, "Reading files",
                    new SubProgressMonitor(monitor, 60));
            while (itr.hasNext()) {
                IScmLocalCheckout checkout = itr.next();
                IScmClientConfiguration clientConfig = checkout.getClientConfiguration();
                if (!changesets.containsKey(clientConfig)) {
                    changesets.put(clientConfig, new ScmChangeset());
                    // The first checkout of each configuration is kept only to resolve that
                    // configuration's server configuration when converting to JSON below.
                    firstCheckouts.put(clientConfig, checkout);
                }
                // The flag is true when the review already holds this exact local path from this
                // host.
                changesets.get(clientConfig).addLocalCheckout(checkout, previouslyModifiedFiles.contains(checkout.getLocalPath()),
                        itr.getIterationProgressMonitor());
            }

            JsonArray changelists = new JsonArray();
            for (Map.Entry<IScmClientConfiguration, ScmChangeset> entry : changesets.entrySet()) {
                IScmClientConfiguration clientConfig = entry.getKey();
                // The last 10 units are split by integer division: with 3 changesets each gets 10
                // / 3 = 3, 9 in all, and with more than 10 each gets 0. An empty map skips the
                // loop, so the division never sees zero.
                changelists.add(Scm.toJson(binaryFilePatterns, entry.getValue(), clientConfig.getScmSystem(),
                        clientConfig.getServerConfiguration(firstCheckouts.get(clientConfig), null, monitor), false,
                        new SubProgressMonitor(monitor, 10 / changesets.size())));
            }
            // No checkouts only adds a warning; addChangelists below still runs, with an empty
            // array.
            if (checkouts.isEmpty()) {
                addWarning("No files to add");
            }
            addChangelists(api, reviewId, changelists);
        } finally {
            // Runs even when a step throws, so the monitor is closed on every path.
            monitor.done();
        }
    }
}
