package com.welvitro.collaborator.json.interfaces.user.response;

/**
 * A user of the server.
 */
public interface UserInfo {
    /**
     * Reads as 0 when the server does not send the id.
     */
    int getId();

    String getLogin();

    String getDisplayName();

    /**
     * @return the short form of the name; null when the server did not send it
     */
    String getInitials();
}
