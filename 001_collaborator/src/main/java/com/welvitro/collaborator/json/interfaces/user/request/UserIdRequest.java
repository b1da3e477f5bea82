package com.welvitro.collaborator.json.interfaces.user.request;

/**
 * Names a user of the server by id.
 */
public interface UserIdRequest {
    /**
     * The server's numeric user id, as UserInfo.getId returns it.
     */
    void setId(int id);
}
