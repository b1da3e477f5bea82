package com.welvitro.ccollab.client;

/**
 * What the server answered to a login: the ticket that later requests may use instead of the
 * password.
 */
public class AuthorizationResponseInfo {
    private final String loginTicketId;

    /**
     * Immutable; holds the ticket exactly as the login response gave it.
     */
    public AuthorizationResponseInfo(String loginTicketId) {
        this.loginTicketId = loginTicketId;
    }

    public String getLoginTicketId() {
        return loginTicketId;
    }
}
