package com.welvitro.ccollab.client.commands;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.materials.ReviewChangelist;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.scm.impl.git.GitClientConfiguration;
import com.welvitro.scm.impl.git.GitSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Commits the local changes a review holds from this host, once reviewed: each file as it is on
 * disk, which must still be the version the review holds, with git in the working copy that holds
 * it. Only those files are committed; other changes of the working copy stay as they are.
 */
public class CommandCommit {
    /**
     * Only static members; never instantiated.
     */
    private CommandCommit() {
    }

    /**
     * What to commit for a review: the files of each working copy to stage as they are on disk,
     * and those to remove.
     */
    public static class CommitData {
        private final Integer reviewId;
        private final String title;
        /**
         * Keyed by working-copy root. Linked maps keep roots and their paths in the order found.
         */
        private final Map<File, List<String>> addedPaths = new LinkedHashMap<File, List<String>>();
        private final Map<File, List<String>> removedPaths = new LinkedHashMap<File, List<String>>();

        CommitData(Integer reviewId, String title) {
            this.reviewId = reviewId;
            this.title = title;
        }

        /**
         * @return "Review #&lt;id&gt;: &lt;title&gt;"
         */
        public String calculateDefaultComment() {
            // E.g. id 12, title "Fix parser" gives "Review #12: Fix parser". A null or empty title
            // gives "Review #12".
            return "Review #" + reviewId + (StringUtils.isEmpty(title) ? "" : ": " + title);
        }

        /**
         * @param removed whether the file is to be removed rather than staged as it is on disk
         */
        private void addPath(File root, String path, boolean removed) {
            Map<File, List<String>> paths = removed ? removedPaths : addedPaths;
            // A root's list is created with its first path.
            if (!paths.containsKey(root)) {
                paths.put(root, new ArrayList<String>());
            }
            paths.get(root).add(path);
        }
    }

    /**
     * Finds the files to commit: the local paths of the review's git changelists uploaded from
     * this host ({@link ConfigUtils#getClientGuid()}), each as its latest upload left it. Files
     * uploaded unchanged (REVIEWED, REVERTED) are left out.
     *
     * @param options not needed: the working copies are those that hold the files
     * @param askUser not needed: git asks for nothing to commit locally
     * @param allowChangedFiles whether a file that differs from the version the review holds is
     *            committed as it is now rather than refused
     * @throws CollabClientException when there is nothing to commit, a file is in no git working
     *             copy, or a file differs from the version the review holds
     */
    public static CommitData buildCommitDataJson(IScmOptions options, IAskUser askUser, ReviewInfo reviewInfo,
            List<ReviewChangelist> changelists, boolean allowChangedFiles, IProgressMonitor monitor) throws CollabClientException {
        if (reviewInfo == null) {
            throw new CollabClientException("The review does not exist");
        }
        // A later upload of a file replaces what an earlier one gave the review.
        Map<String, ReviewChangelist.ChangelistFile> files = new LinkedHashMap<String, ReviewChangelist.ChangelistFile>();
        // Only git changelists uploaded from this host that list files are taken.
        for (ReviewChangelist changelist : changelists) {
            if (!GitSystem.INSTANCE.getName().equals(changelist.getScm())
                    || !ConfigUtils.getClientGuid().equals(changelist.getHostGuid()) || changelist.getFiles() == null) {
                continue;
            }
            for (ReviewChangelist.ChangelistFile file : changelist.getFiles()) {
                if (file.getLocalPath() != null) {
                    // Putting an existing key again replaces the file but keeps the key's first
                    // position in the linked map.
                    files.put(file.getLocalPath(), file);
                }
            }
        }

        CommitData commitData = new CommitData(reviewInfo.getReviewId(), reviewInfo.getTitle());
        // One unit per file, skipped ones included.
        monitor.beginTask("Reading local files", files.size());
        try {
            for (ReviewChangelist.ChangelistFile file : files.values()) {
                if (file.getChangeType() == ChangeType.REVIEWED || file.getChangeType() == ChangeType.REVERTED) {
                    monitor.worked(1);
                    continue;
                }
                File localPath = new File(file.getLocalPath());
                monitor.subTask(localPath.getName());
                // A path that is not a regular file on disk gets a null hash. It is then compared
                // as absent and, at 215, removed.
                String md5 = localPath.isFile() ? Scm.md5(FileUtils.readFileToByteArray(localPath)) : null;
                String reviewedMd5 = file.getVersion() != null ? file.getVersion().getMd5() : null;
                // Case-insensitive, so hex case does not matter. Null equals null, so a missing
                // file passes when the review's version has no hash either.
                if (!allowChangedFiles && !StringUtils.equalsIgnoreCase(md5, reviewedMd5)) {
                    throw new CollabClientException(localPath + " differs from the version in Review #" + reviewInfo.getReviewId());
                }

                File directory = localPath.getParentFile();
                // The file or its folders may be gone; the nearest existing ancestor is the one
                // git is detected from. With none, the file is refused below.
                while (directory != null && !directory.isDirectory()) {
                    directory = directory.getParentFile();
                }
                GitClientConfiguration workingCopy = directory == null ? null
                        : (GitClientConfiguration) GitSystem.INSTANCE.detect(directory, monitor);
                if (workingCopy == null) {
                    throw new CollabClientException(localPath + " is not in a git working copy");
                }
                // The path as the working copy names it, which git add, rm and commit take.
                String path = workingCopy.getLocalCheckout(localPath, monitor).getScmPath();
                commitData.addPath(workingCopy.getRoot(), path, md5 == null);
                monitor.worked(1);
            }
        } catch (IOException e) {
            throw new CollabClientException("Could not read a file of Review #" + reviewInfo.getReviewId() + ": " + e.getMessage(), e);
        } catch (ScmCommunicationException e) {
            throw new CollabClientException(e.getMessage(), e);
        } finally {
            monitor.done();
        }
        // Every file may have been skipped as REVIEWED or REVERTED, leaving nothing to commit.
        if (commitData.addedPaths.isEmpty() && commitData.removedPaths.isEmpty()) {
            throw new CollabClientException("Review #" + reviewInfo.getReviewId() + " holds no local changes of this computer to commit");
        }
        return commitData;
    }

    /**
     * In each working copy, stages the files (git add, git rm) and commits only them (git commit
     * with their paths) with the comment as the message.
     *
     * @throws CollabClientException when git fails
     */
    public static void commitReviewContents(CommitData commitData, String comment, IProgressMonitor monitor)
            throws CollabClientException {
        // Roots with staged files first, then roots with only removals, each once.
        List<File> roots = new ArrayList<File>(commitData.addedPaths.keySet());
        for (File root : commitData.removedPaths.keySet()) {
            if (!roots.contains(root)) {
                roots.add(root);
            }
        }
        monitor.beginTask("Committing", roots.size());
        try {
            for (File root : roots) {
                monitor.subTask(root.getPath());
                List<String> paths = new ArrayList<String>();
                if (commitData.addedPaths.containsKey(root)) {
                    paths.addAll(commitData.addedPaths.get(root));
                    // "--" keeps a path that starts with "-" from being read as an option.
                    git(root, Arrays.asList("add", "--"), commitData.addedPaths.get(root));
                }
                if (commitData.removedPaths.containsKey(root)) {
                    paths.addAll(commitData.removedPaths.get(root));
                    // --cached drops the paths from the index only. --ignore-unmatch keeps a path
                    // git does not track from failing the command.
                    git(root, Arrays.asList("rm", "-q", "--cached", "--ignore-unmatch", "--"), commitData.removedPaths.get(root));
                }
                // Paths after "--" limit the commit to these files; other staged changes stay
                // staged. If a later root fails, earlier roots stay committed.
                git(root, Arrays.asList("commit", "-q", "-m", comment, "--"), paths);
                monitor.worked(1);
            }
        } catch (ScmCommunicationException e) {
            throw new CollabClientException(e.getMessage(), e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Builds one command line, args then paths. ScmCommunicationException is unchecked and passes
     * through to the caller.
     */
    private static void git(File root, List<String> args, List<String> paths) {
        List<String> command = new ArrayList<String>(args);
        command.addAll(paths);
        GitSystem.run(root, command.toArray(new String[command.size()]));
    }
}
