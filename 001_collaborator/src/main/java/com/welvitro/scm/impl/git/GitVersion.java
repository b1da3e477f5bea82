/*
 * Describes one file as recorded in one git commit, keyed by commit id and path, with the commit's
 * info supplied by whoever creates it. getHistory walks back through the commits that touched the
 * path by calling log on the shared GitClientConfiguration, reusing this object for its own commit
 * and building a new version for each other commit.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file as a git commit left it.
 */
public class GitVersion implements IScmVersion {
    private final GitClientConfiguration clientConfig;
    private final String commitId;
    private final String path;
    private final IScmCommitInfo commitInfo;

    GitVersion(GitClientConfiguration clientConfig, String commitId, String path, IScmCommitInfo commitInfo) {
        this.clientConfig = clientConfig;
        this.commitId = commitId;
        this.path = path;
        this.commitInfo = commitInfo;
    }

    public String getDepotPath() {
        return path;
    }

    public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
        return commitInfo;
    }

    /**
     * @return this version and the earlier ones: the commits that changed the file, from this
     *         version's commit back
     */
    public List<IScmVersion> getHistory(int depth, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IScmVersion> history = new ArrayList<IScmVersion>();
        // The log is limited to depth entries, starts at this version's commit and is filtered to
        // the path, so a depth of 3 yields at most three versions.
        for (GitChangelist commit : clientConfig.log("-n", String.valueOf(depth), commitId, "--", path)) {
            // Putting this in the list for the matching id keeps the caller's own object there
            // instead of an equal copy.
            history.add(commit.getId().equals(commitId) ? this
                    : new GitVersion(clientConfig, commit.getId(), path, commit.getCommitInfo()));
        }
        return history;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GitVersion && ((GitVersion) obj).commitId.equals(commitId) && ((GitVersion) obj).path.equals(path);
    }

    @Override
    public int hashCode() {
        // Mixes both fields that equals compares, so versions of one path in different commits
        // spread across hash buckets.
        return commitId.hashCode() * 31 + path.hashCode();
    }

    @Override
    public String toString() {
        return path + " in git commit " + commitId;
    }
}
