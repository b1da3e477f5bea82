package com.welvitro.collaborator.json.interfaces.user.response;

/**
 * The login name of a user.
 */
public interface UserLoginResponse {
    String getLogin();
}
