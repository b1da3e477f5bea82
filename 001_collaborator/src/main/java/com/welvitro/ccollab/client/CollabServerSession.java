package com.welvitro.ccollab.client;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.JsonClient;

import java.io.InputStream;

/**
 * A logged-in session for fetching resources of the server, such as file contents and page
 * images.
 */
public class CollabServerSession {
    private final JsonClient client;

    public CollabServerSession(IGlobalOptions options, ICollabClientInterface clientInterface) throws CollabClientException {
        // May prompt for the password through the client interface. A failed login throws before
        // any client is created.
        LoginUtils.jsonLogin(options, clientInterface);
        client = new JsonClient(options, clientInterface);
        // The password is cleared from this session's client once the login above has succeeded.
        client.setPassword(null);
    }

    /**
     * @param relativeUrl the resource's address relative to the server URL
     * @throws HttpClientResponseException when the server refuses or lacks the resource
     */
    public InputStream getPageAsStream(String relativeUrl) throws java.io.IOException {
        return client.get(relativeUrl);
    }
}
