package com.welvitro.util;

/**
 * The system browser could not be started.
 */
public class CollabClientBrowserLaunchingException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The cause may be null when no exception led to the failure.
     */
    public CollabClientBrowserLaunchingException(String message, Throwable cause) {
        super(message, cause);
    }
}
