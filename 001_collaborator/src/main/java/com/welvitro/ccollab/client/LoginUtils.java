package com.welvitro.ccollab.client;

import com.google.gson.JsonArray;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ProductFeatures;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.JsonClient;
import com.welvitro.collaborator.json.interfaces.user.response.LoginResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.utils.JsonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Logs in to the review server.
 */
public class LoginUtils {
    private LoginUtils() {
    }

    /**
     * Logs in with the password of the options or, when there is none, with the ticket of an
     * earlier login; when the server refuses the ticket, the user is asked for the password. The
     * ticket the server gives is kept for later requests.
     */
    public static UserInfo jsonLogin(IGlobalOptions options, ICollabClientInterface clientInterface) throws CollabClientException {
        // Set before any request, so getOptions on the interface reflects this login.
        clientInterface.setOptions(options);
        JsonClient client = new JsonClient(options, clientInterface);
        LoginResponse response;
        try {
            response = login(client);
        } catch (CollabClientException e) {
            // A retry can only help when no password was given and the server refused the
            // authentication. Any other failure, or a password that was given and refused, is
            // passed on as is.
            if (StringUtils.isNotEmpty(options.getPassword()) || !e.getMessage().contains("InvalidAuthentication")) {
                throw e;
            }
            // With NullClient this throws OperationCanceledException instead of prompting.
            client.setPassword(clientInterface.askUserPassword("Password for " + options.getUser() + " on the "
                    + Product.current.getProductName() + " Server at " + options.getUrl() + ":"));
            // There is only one retry: if the typed password is refused, that failure ends the
            // call.
            response = login(client);
        }
        // The ticket and product features are recorded before the host is told of the login.
        Product.current.setCachedLoginTicketId(response.getTicket());
        Product.setFeatures(new ProductFeatures(response.getEditionToken(), response.isMultipleWorkflows()));
        clientInterface.handleAuthorizationResponse(new AuthorizationResponseInfo(response.getTicket()));
        return response.getUser();
    }

    private static LoginResponse login(JsonClient client) throws CollabClientException {
        return (LoginResponse) JsonUtils.fromJson(client.call("login", new JsonArray()), LoginResponse.class);
    }
}
