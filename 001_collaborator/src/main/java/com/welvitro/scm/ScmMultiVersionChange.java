package com.welvitro.scm;

import com.welvitro.ccollab.datamodel.client.ChangeType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A change that spans several versions of its files: for each file, its content before and after,
 * as it goes up to the review server as one changelist.
 */
public class ScmMultiVersionChange {
    private String id;
    private IScmCommitInfo commitInfo;
    /**
     * Files in the order they were added; the same path added twice is kept twice.
     */
    private final List<FileChange> files = new ArrayList<FileChange>();

    /**
     * One file of the change.
     */
    public static class FileChange {
        private final String path;
        private final File localPath;
        private final ChangeType changeType;
        private final String baseRevision;
        private final byte[] baseContent;
        private final String revision;
        private final byte[] content;

        /**
         * @param path the file's path as the SCM names it
         * @param localPath the file on disk for a local change, else null
         * @param baseRevision the SCM's name for the version before; null for a local file or none
         * @param baseContent the content before; null when the file did not exist
         * @param revision the SCM's name for the version after; null for a local file or none
         * @param content the content after; null when the file was deleted
         */
        public FileChange(String path, File localPath, ChangeType changeType, String baseRevision, byte[] baseContent,
                String revision, byte[] content) {
            // The arrays are kept, not copied, and the getters hand out the same arrays; changing
            // one later changes this file's content.
            this.path = path;
            this.localPath = localPath;
            this.changeType = changeType;
            this.baseRevision = baseRevision;
            this.baseContent = baseContent;
            this.revision = revision;
            this.content = content;
        }

        public String getPath() {
            return path;
        }

        public File getLocalPath() {
            return localPath;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        public String getBaseRevision() {
            return baseRevision;
        }

        public byte[] getBaseContent() {
            return baseContent;
        }

        public String getRevision() {
            return revision;
        }

        public byte[] getContent() {
            return content;
        }
    }

    /**
     * @return the SCM's id of the change; null for local changes
     */
    public String getId() {
        return id;
    }

    /**
     * Both id and commit info stay null unless set; ScmChangeset does not set them.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the commit's author, comment and date; null for local changes
     */
    public IScmCommitInfo getCommitInfo() {
        return commitInfo;
    }

    public void setCommitInfo(IScmCommitInfo commitInfo) {
        this.commitInfo = commitInfo;
    }

    public List<FileChange> getFiles() {
        // A read-only view, not a copy: files added later show up in it, and changing it throws.
        return Collections.unmodifiableList(files);
    }

    public void addFile(FileChange file) {
        files.add(file);
    }

    /**
     * True when no file was added, such as a commit whose diff lists no files.
     */
    public boolean isEmpty() {
        return files.isEmpty();
    }
}
