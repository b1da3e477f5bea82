/*
 * Represents one git commit of a working copy and reads its file changes by diffing the commit
 * against its first parent, or against the empty tree when it has no parent. getVersions lists
 * only the changed paths, while getChange also fetches each file's content before and after. Both
 * go through readChange, which asks the configuration for the parent again on each call.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmMultiVersionChange;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A git commit. Its change is what it changed compared to its first parent, or to nothing for a
 * commit without parents.
 */
public class GitChangelist implements IScmChangelist {
    private final GitClientConfiguration clientConfig;
    private final String id;
    private final IScmCommitInfo commitInfo;

    /**
     * Package-private: instances come from GitClientConfiguration.log, which passes the commit
     * hash and the parsed commit info.
     */
    GitChangelist(GitClientConfiguration clientConfig, String id, IScmCommitInfo commitInfo) {
        this.clientConfig = clientConfig;
        this.id = id;
        this.commitInfo = commitInfo;
    }

    public IScmClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    public String getId() {
        return id;
    }

    public IScmCommitInfo getCommitInfo() {
        return commitInfo;
    }

    /**
     * The monitor is not used; each version names one changed path at this commit and shares this
     * commit's info.
     */
    public List<GitVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
        List<GitVersion> versions = new ArrayList<GitVersion>();
        for (ScmMultiVersionChange.FileChange file : readChange(false).getFiles()) {
            versions.add(new GitVersion(clientConfig, id, file.getPath(), commitInfo));
        }
        return versions;
    }

    public ScmMultiVersionChange getChange(IProgressMonitor monitor) throws ScmCommunicationException {
        return readChange(true);
    }

    /**
     * With content, diff records the parent id as the version before and this commit's id as the
     * version after. For a root commit the parent is null, so diff records the blob id instead.
     */
    private ScmMultiVersionChange readChange(boolean withContent) {
        String parent = clientConfig.getFirstParent(id);
        ScmMultiVersionChange change;
        if (withContent) {
            change = clientConfig.diff(parent, id, parent != null ? parent : clientConfig.getEmptyTree(), id, "--");
        } else {
            change = new ScmMultiVersionChange();
            String[] fields = clientConfig.git("diff", "--name-only", "-z", "--no-renames", "--no-color", "--no-ext-diff",
                    parent != null ? parent : clientConfig.getEmptyTree(), id, "--").split("\0");
            // When git prints no path, split yields one empty string, which is skipped. These
            // entries carry only the path and this commit's id.
            for (String path : fields) {
                if (!path.isEmpty()) {
                    change.addFile(new ScmMultiVersionChange.FileChange(path, null, null, null, null, id, null));
                }
            }
        }
        change.setId(id);
        change.setCommitInfo(commitInfo);
        return change;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GitChangelist && ((GitChangelist) obj).id.equals(id)
                && ((GitChangelist) obj).clientConfig.equals(clientConfig);
    }

    /**
     * Hashes only the id, which agrees with equals, since equal changelists share their id.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "git commit " + id;
    }
}
