package com.welvitro;

/**
 * An unchecked client failure whose message is shown to the user.
 */
public class CollabClientRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The message reaches the user as written, so phrase it for them.
     */
    public CollabClientRuntimeException(String message) {
        super(message);
    }
}
