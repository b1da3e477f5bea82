package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import java.io.IOException;

/**
 * The review server can't be used: no valid URL is configured, it can't be reached, or it
 * answered in a way the client can't use.
 */
public class CollabClientServerConnectivityException extends CollabClientException {
    private static final long serialVersionUID = 1L;

    public enum ConnectionErrorType {
        NO_URL, NETWORK_CONNECTION_ERROR, JSON_CLIENT_SERVER;

        /**
         * A connectivity failure keeps its type; one whose cause is an I/O error is a network
         * error; any other gets the given type.
         */
        public static ConnectionErrorType getErrorTypeByException(CollabClientException e, ConnectionErrorType defaultType) {
            // Checked first, so a connectivity failure that wraps an I/O error keeps its own type.
            if (e instanceof CollabClientServerConnectivityException) {
                return ((CollabClientServerConnectivityException) e).getErrorType();
            }
            // Only the direct cause is checked. An I/O error nested one level deeper gets the
            // default type.
            return e.getCause() instanceof IOException ? NETWORK_CONNECTION_ERROR : defaultType;
        }
    }

    private final ConnectionErrorType errorType;

    public CollabClientServerConnectivityException(ConnectionErrorType errorType, String message) {
        // Without a cause, this exception is classified by its stored type alone.
        this(errorType, message, null);
    }

    public CollabClientServerConnectivityException(ConnectionErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public ConnectionErrorType getErrorType() {
        return errorType;
    }
}
