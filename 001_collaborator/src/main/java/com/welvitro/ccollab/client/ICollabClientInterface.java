package com.welvitro.ccollab.client;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.collaborator.client.ssl.IUserConfirmation;


/**
 * What the client library asks of the program that hosts it: prompts, certificate confirmations
 * and logging.
 */
public interface ICollabClientInterface extends IUserConfirmation {
    /**
     * LoginUtils sets the options here before each login's first request.
     */
    void setOptions(IGlobalOptions options);

    IGlobalOptions getOptions();

    /**
     * LoginUtils calls this only when no password was set and the server refused the login.
     */
    String askUserPassword(String prompt);

    void handleAuthorizationResponse(AuthorizationResponseInfo authorizationResponseInfo);

    void logInfo(String message);
}
