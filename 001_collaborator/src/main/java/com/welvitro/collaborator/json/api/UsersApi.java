/*
 * Looks up a server user's login name by the user's numeric id.
 */
package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.user.request.UserIdRequest;
import com.welvitro.collaborator.json.interfaces.user.response.UserLoginResponse;

/**
 * Looking up the server's users.
 */
public interface UsersApi {
    /**
     * The request names the user through setId; the answer holds only the login.
     */
    UserLoginResponse findLoginByUserId(UserIdRequest request) throws CollabClientException;
}
