package com.welvitro.collaborator.client.exceptions;

/**
 * A failure talking to the review server or running a client command.
 */
public class CollabClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public CollabClientException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, such as the IOException of a connection that
     * could not be made.
     */
    public CollabClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
