package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.materials.ReviewChangelist;
import com.welvitro.collaborator.json.interfaces.review.materials.request.AddFilesRequest;

import java.io.File;
import java.util.List;

/**
 * The files of a review's materials.
 */
public interface ReviewMaterialsApi {
    /**
     * @return the local paths of the files that the client host uploaded to the review from its
     *         disk
     */
    List<String> getLocalFiles(int reviewId, String hostGuid) throws CollabClientException;

    /**
     * Adds the request's changelists to the review; the files' contents are in the zips, sent
     * along as {"name", "content": base64}.
     */
    void addFiles(AddFilesRequest request, List<File> zips) throws CollabClientException;

    /**
     * @return the review's changelists, with the versions of their files
     */
    List<ReviewChangelist> getVersions(int reviewId) throws CollabClientException;
}
