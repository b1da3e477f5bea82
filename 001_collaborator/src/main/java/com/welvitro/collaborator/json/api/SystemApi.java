package com.welvitro.collaborator.json.api;

/**
 * The server's system settings.
 */
public interface SystemApi {
    /**
     * The server's file type settings are read through this API.
     */
    FileTypesApi fileTypesApi();
}
