package com.welvitro.collaborator.json.interfaces.review.request;

/**
 * Tells the server that a batch of commands ended, and whether it was aborted.
 */
public interface CommitDatabaseRequest {
    void setAborted(boolean aborted);
}
