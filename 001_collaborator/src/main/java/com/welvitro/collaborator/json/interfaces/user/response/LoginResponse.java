package com.welvitro.collaborator.json.interfaces.user.response;

/**
 * The server's answer to a login: the ticket for later requests, the user and the edition
 * features of the server's licence.
 */
public interface LoginResponse {
    String getTicket();

    UserInfo getUser();

    String getEditionToken();

    /**
     * Reads as false when the server leaves this member out.
     */
    boolean isMultipleWorkflows();
}
