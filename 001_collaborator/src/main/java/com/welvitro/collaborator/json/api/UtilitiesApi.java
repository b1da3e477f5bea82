package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.request.CommitDatabaseRequest;

/**
 * Finding reviews, and ending a batch of commands.
 */
public interface UtilitiesApi {
    void saveAllandClose(CommitDatabaseRequest request) throws CollabClientException;
}
