package com.welvitro.collaborator.json.interfaces.user.response;

/**
 * A user of the server.
 */
public interface UserInfo {
    int getId();

    String getLogin();

    String getDisplayName();
}
