package com.welvitro.ccollab.datamodel.client;

/**
 * The server has no free licence for the user.
 */
public class NoLicenseAvailableException extends Exception {
    /**
     * This exception is checked, so callers must handle a server with no free licence.
     */
    private static final long serialVersionUID = 1L;

    public NoLicenseAvailableException(String message) {
        super(message);
    }
}
