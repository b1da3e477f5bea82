/*
 * Sends operations to the review server and reads back their results, and fetches raw server
 * resources. Both call and get go through open, which resolves the path, applies any HTTP proxy,
 * installs the certificate-confirming factory for HTTPS, sets timeouts and adds the user with a
 * ticket or a password. call turns the reply into a result or an exception chosen by the error
 * code.
 */
package com.welvitro.collaborator.json.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException.ConnectionErrorType;
import com.welvitro.ccollab.client.HttpClientResponseException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;
import com.welvitro.collaborator.client.ssl.ConfirmingTrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Talks to the review server: each operation is a POST of {"op", "args", "user" and "ticket" or
 * "password"} to <server>/json, answered by {"result"} or {"error": {"code", "message"}}.
 * Contents are fetched with GET, authenticated by the same credentials in headers.
 */
public class JsonClient {
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    /** When set, the connect and read timeout in milliseconds (the connection page's test sets it). */
    public static final String TIMEOUT_PROPERTY = "smartbear.codecollaborator.xmlrpc.connection.timeout";

    private final IGlobalOptions options;
    private final ICollabClientInterface clientInterface;
    /**
     * Read from the options at construction and replaceable through setPassword; while it is
     * non-empty, no ticket is sent.
     */
    private String password;

    public JsonClient(IGlobalOptions options, ICollabClientInterface clientInterface) throws CollabClientServerConnectivityException {
        if (options.getUrl() == null) {
            throw new CollabClientServerConnectivityException(ConnectionErrorType.NO_URL,
                    "No " + Product.current.getProductName() + " Server URL is configured");
        }
        this.options = options;
        this.clientInterface = clientInterface;
        this.password = options.getPassword();
    }

    public IGlobalOptions getOptions() {
        return options;
    }

    public ICollabClientInterface getClientInterface() {
        return clientInterface;
    }

    /** Use this password rather than a login ticket. */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The ticket of this session's login, else the one kept from an earlier login; none while a
     * password is given.
     */
    private String getTicket() {
        if (StringUtils.isNotEmpty(password)) {
            return null;
        }
        // The ticket cached for this run wins; when it is empty, the one stored in the
        // configuration is used, which may itself be absent.
        return StringUtils.defaultIfEmpty(Product.current.getCachedLoginTicketId(), ConfigUtils.getLoginTicketId());
    }

    private HttpURLConnection open(String relativeUrl) throws IOException {
        // The path is resolved by URL rules, so it is appended after a server URL ending in a
        // slash but otherwise replaces that URL's last path segment.
        URL url = new URL(options.getUrl(), relativeUrl);
        Proxy proxy = Proxy.NO_PROXY;
        if (StringUtils.isNotBlank(options.getServerProxyHost())) {
            // The proxy port is used only when it is a non-empty string of digits, so "8080" gives
            // 8080 and an empty or non-numeric port gives 80; isNumeric accepts the empty string.
            int port = StringUtils.isNumeric(options.getServerProxyPort()) && options.getServerProxyPort().length() > 0
                    ? Integer.parseInt(options.getServerProxyPort()) : 80;
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(options.getServerProxyHost(), port));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        // Only HTTPS connections get the confirming socket factory, and the client interface is
        // what gets asked about an untrusted chain.
        if (connection instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(ConfirmingTrustManager.createSocketFactory(clientInterface,
                        options.isOverwriteTrustStoreInSsl()));
            } catch (GeneralSecurityException e) {
                throw new IOException("Could not set up SSL: " + e.getMessage(), e);
            }
        }
        Integer timeout = Integer.getInteger(TIMEOUT_PROPERTY);
        connection.setConnectTimeout(timeout != null ? timeout : CONNECT_TIMEOUT_MILLIS);
        // A read timeout is set only when the property is given; otherwise the connection keeps
        // its default of no read timeout.
        if (timeout != null) {
            connection.setReadTimeout(timeout);
        }
        connection.setRequestProperty("X-User", StringUtils.defaultString(options.getUser()));
        // One credential header goes with the user: the ticket when there is one, else the
        // password, which is sent empty when unset.
        String ticket = getTicket();
        if (ticket != null) {
            connection.setRequestProperty("X-Ticket", ticket);
        } else {
            connection.setRequestProperty("X-Password", StringUtils.defaultString(password));
        }
        return connection;
    }

    private String serverName() {
        return Product.current.getProductName() + " Server at " + options.getUrl();
    }

    /**
     * Runs one operation on the server.
     *
     * @return its result, or null for none
     */
    public JsonElement call(String op, JsonArray args) throws CollabClientException {
        JsonObject request = new JsonObject();
        request.addProperty("op", op);
        request.add("args", args);
        JsonObject response;
        try {
            HttpURLConnection connection = open("json");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body must be written and the stream closed before getResponseCode, which sends
            // the request and waits for the reply.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            // An error status may still carry a JSON error body, so it is read from the error
            // stream; a missing stream counts as an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            // A body that is not a JSON object, such as an HTML page from a wrong URL, is reported
            // with its HTTP status instead of failing to parse.
            if (!body.trim().startsWith("{")) {
                throw new CollabClientException("The " + serverName() + " answered HTTP " + status
                        + " instead of the JSON API; check the server URL");
            }
            response = JsonParser.parseString(body).getAsJsonObject();
        } catch (MalformedURLException e) {
            throw new CollabClientException("Not a valid server URL: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new CollabClientException("Could not connect to the " + serverName() + ": " + e, e);
        }
        if (response.has("error")) {
            JsonObject error = response.getAsJsonObject("error");
            String code = error.get("code").getAsString();
            String message = "JSON API Error: " + error.get("message").getAsString() + " (Code: " + code + " )";
            // For code InvalidInput and message No such review, the text is JSON API Error: No
            // such review (Code: InvalidInput ), thrown as CollabClientInvalidInputException.
            // InternalError becomes ServiceException, and any other code becomes a plain
            // CollabClientException.
            if ("InvalidInput".equals(code)) {
                throw new CollabClientInvalidInputException(message);
            }
            if ("InternalError".equals(code)) {
                throw new ServiceException(message);
            }
            throw new CollabClientException(message);
        }
        return response.get("result");
    }

    /**
     * Fetches a resource of the server, such as a file version's content.
     */
    public InputStream get(String relativeUrl) throws IOException {
        HttpURLConnection connection = open(relativeUrl);
        int status = connection.getResponseCode();
        // Statuses of 400 and up become HttpClientResponseException carrying the error body, or
        // the status message when there is no body; the caller must close the returned stream.
        if (status >= 400) {
            InputStream error = connection.getErrorStream();
            throw new HttpClientResponseException(status,
                    error == null ? connection.getResponseMessage() : IOUtils.toString(error, StandardCharsets.UTF_8));
        }
        return connection.getInputStream();
    }
}
