/*
 * Base for server commands. validateAndExecute stores the login, the client interface and both
 * option sets in fields, then calls the subclass's executeJson. executeJson reads them back
 * through the protected getters and createJsonApi, and createJsonApi builds a new JsonClient from
 * the current global options on each call.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.api.JsonClient;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One change the client asks of the server, run for a logged-in user.
 */
public abstract class Command {
    private UserInfo userInfo;
    private ICollabClientInterface clientInterface;
    private IGlobalOptions globalOptions;
    private IScmOptions scmOptions;

    /**
     * Runs the command with the given login, options and client interface.
     */
    public void validateAndExecute(UserInfo userInfo, ICollabClientInterface clientInterface, IGlobalOptions globalOptions,
            IScmOptions scmOptions, IProgressMonitor monitor) throws CollabClientException {
        this.userInfo = userInfo;
        this.clientInterface = clientInterface;
        this.globalOptions = globalOptions;
        this.scmOptions = scmOptions;
        // The fields must be set before this call, since subclasses read them through the getters.
        executeJson(monitor);
    }

    protected abstract void executeJson(IProgressMonitor monitor) throws CollabClientException;

    /**
     * Lets createJsonApi be used before validateAndExecute; a later validateAndExecute replaces
     * this value.
     */
    public void setGlobalOptions(IGlobalOptions globalOptions) {
        this.globalOptions = globalOptions;
    }

    protected UserInfo getUserInfo() {
        return userInfo;
    }

    protected IScmOptions getScmOptions() {
        return scmOptions;
    }

    /**
     * @return the server's API, reached with this command's options
     */
    public CollaboratorJsonApi createJsonApi() throws CollabClientServerConnectivityException {
        // With no client interface stored, a NullClient is used, so password prompts are cancelled
        // and untrusted certificates refused instead of failing on null.
        return new CollaboratorJsonApi(new JsonClient(globalOptions,
                clientInterface != null ? clientInterface : new NullClient()));
    }
}
