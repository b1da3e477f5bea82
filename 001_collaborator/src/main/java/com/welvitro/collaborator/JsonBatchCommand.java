/*
 * Builds a JSON API client once, at construction, by giving the global options to a no-op command
 * and asking that command for the API; the getter then always returns that same instance.
 */
package com.welvitro.collaborator;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.commands.CommandNoop;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;

public class JsonBatchCommand {

    private CommandNoop command = new CommandNoop();
    private CollaboratorJsonApi collaboratorJsonApi;

    public JsonBatchCommand(IGlobalOptions globalOptions) throws CollabClientServerConnectivityException {
        command.setGlobalOptions(globalOptions);
        collaboratorJsonApi = command.createJsonApi();
    }

    /**
     * Uses the options read from the current preferences, and fails if the configured server URL
     * is malformed.
     */
    public JsonBatchCommand() throws CollabClientServerConnectivityException {
        this(Collaborator.getOptions());
    }

    public CollaboratorJsonApi getCollaboratorJsonApi() {
        return collaboratorJsonApi;
    }
}
