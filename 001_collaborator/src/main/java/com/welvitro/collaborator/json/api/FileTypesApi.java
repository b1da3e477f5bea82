package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

/**
 * How the server tells file types apart.
 */
public interface FileTypesApi {
    /**
     * @return the file name patterns of binary files, such as "*.png, *.jpg, *.zip": wildcards
     *         ('*', '?') separated by commas or white space
     */
    String getBinaryFilePatterns() throws CollabClientException;
}
