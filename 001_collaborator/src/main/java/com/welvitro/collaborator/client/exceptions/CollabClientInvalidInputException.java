package com.welvitro.collaborator.client.exceptions;

/**
 * The server refused a request because of what was asked, not because of a fault: the message
 * says why.
 */
public class CollabClientInvalidInputException extends CollabClientException {
    private static final long serialVersionUID = 1L;

    /**
     * JsonClient.call throws this when the server answers with the error code "InvalidInput".
     */
    public CollabClientInvalidInputException(String message) {
        super(message);
    }
}
