package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.user.response.ActionItemInfo;

import java.util.List;

/**
 * Operations on the logged-in user's own things.
 */
public interface UserApi {
    List<ActionItemInfo> getActionItems() throws CollabClientException;

    /**
     * Drops the user's action item that asks to commit the review's changes.
     */
    void dismissCommitTodo(int reviewId) throws CollabClientException;
}
