package com.welvitro.collaborator.json.api;

/**
 * Operations on the server's own setup, such as its users.
 */
public interface SystemAdminApi {
    /**
     * Looking up the server's users, such as a login by user id.
     */
    UsersApi usersApi();

    SystemApi systemApi();
}
