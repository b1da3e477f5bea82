package com.welvitro.collaborator.json.interfaces.review.materials;

import com.welvitro.ccollab.datamodel.client.ChangeType;

import java.util.List;

/**
 * A changelist of a review's materials, as the server answers it: the Changelist object the
 * client uploaded, with the server's ids.
 */
public interface ReviewChangelist {
    /**
     * @return the name of the changelist's SCM, "git" or "none"
     */
    String getScm();

    /**
     * @return the id of the client host that uploaded the changelist
     */
    String getHostGuid();

    /**
     * A file's version is null for a deletion, and its local path is null unless the change was
     * local.
     */
    List<ChangelistFile> getFiles();

    /**
     * A file of the changelist.
     */
    interface ChangelistFile {
        /**
         * @return the file's absolute path on the host that uploaded it; null but for local
         *         changes
         */
        String getLocalPath();

        /**
         * A change that deletes the file comes with a null getVersion.
         */
        ChangeType getChangeType();

        /**
         * @return the file's version after the change; null when the change deletes the file
         */
        FileVersion getVersion();
    }

    /**
     * A version of a file.
     */
    interface FileVersion {
        /**
         * @return the hex MD5 checksum of the version's content
         */
        String getMd5();
    }
}
