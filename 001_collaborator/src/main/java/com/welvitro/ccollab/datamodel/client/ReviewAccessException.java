package com.welvitro.ccollab.datamodel.client;

/**
 * The user is not, or no longer, allowed to open a review.
 */
public class ReviewAccessException extends Exception {
    /**
     * This exception is checked, so callers must handle losing access to a review.
     */
    private static final long serialVersionUID = 1L;

    public ReviewAccessException(String message) {
        super(message);
    }
}
