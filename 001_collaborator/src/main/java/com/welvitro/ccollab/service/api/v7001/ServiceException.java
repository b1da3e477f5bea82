package com.welvitro.ccollab.service.api.v7001;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

/**
 * An internal failure the server reported for a request.
 */
public class ServiceException extends CollabClientException {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only the server's message; no cause is chained.
     */
    public ServiceException(String message) {
        super(message);
    }
}
