/*
 * Represents one file of a git working copy, answering its state, its HEAD commit id and its HEAD
 * content by running git through the shared GitClientConfiguration. State and base revision are
 * each fetched at most once per instance and cached in fields guarded by the object's lock.
 * getBaseContent first resolves the revision, then asks ls-tree whether that commit has the path,
 * and only then reads the blob.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file of a git working copy, based on its version in the current commit (HEAD).
 */
public class GitLocalCheckout implements IScmLocalCheckout {
    private final GitClientConfiguration clientConfig;
    private final File localPath;
    private final String path;
    /**
     * Null until known: either passed to the constructor or filled by the first getState call.
     */
    private IScmCommitInfo.State state;
    /**
     * Caches the full HEAD commit id; once set it stays fixed even if HEAD moves, so later content
     * reads on this instance use the same commit.
     */
    private String baseRevision;

    /**
     * @param state the file's state when known, else null to ask git when needed
     */
    GitLocalCheckout(GitClientConfiguration clientConfig, File localPath, String path, IScmCommitInfo.State state) {
        this.clientConfig = clientConfig;
        this.localPath = localPath;
        this.path = path;
        this.state = state;
    }

    public IScmClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    public File getLocalPath() {
        return localPath;
    }

    public String getScmPath() {
        return path;
    }

    public synchronized IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
        if (state == null) {
            // Only a null state runs the git query; a state given to the constructor is returned
            // unchanged.
            state = clientConfig.getState(path);
        }
        return state;
    }

    public synchronized String getBaseRevision(IProgressMonitor monitor) throws ScmCommunicationException {
        if (baseRevision == null) {
            // rev-parse prints the id and a newline, hence the trim; the field is set only after
            // the call returns, so a failed call leaves it null and the next call runs git again.
            baseRevision = clientConfig.git("rev-parse", "--verify", "HEAD").trim();
        }
        return baseRevision;
    }

    /**
     * @return the file's content in the current commit; null when the commit does not have it
     */
    public byte[] getBaseContent(IProgressMonitor monitor) throws ScmCommunicationException {
        String revision = getBaseRevision(monitor);
        // ls-tree --name-only prints the path when the commit has it and nothing otherwise, so
        // empty output marks a file that is not in HEAD, and cat-file is never asked for a path it
        // cannot find.
        if (clientConfig.git("ls-tree", "--name-only", revision, "--", path).trim().isEmpty()) {
            return null;
        }
        // The object name revision:path, such as abc123:src/A.java, names the file's blob in that
        // commit; bytes stay raw so binary content is not altered by text decoding.
        return clientConfig.gitForBytes("cat-file", "blob", revision + ":" + path);
    }

    @Override
    public boolean equals(Object obj) {
        // Needs the same path and equal client configurations, while hashCode uses the path alone;
        // that stays consistent because equal objects always have equal paths.
        return obj instanceof GitLocalCheckout && ((GitLocalCheckout) obj).path.equals(path)
                && ((GitLocalCheckout) obj).clientConfig.equals(clientConfig);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return localPath.getPath();
    }
}
