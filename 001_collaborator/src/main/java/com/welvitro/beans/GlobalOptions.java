/*
 * Mutable holder of the server connection settings that ConfigUtils.loadConfigFile fills from the
 * properties file. Each getter returns what its setter last stored, which is null, or false for
 * the flag, until it is set.
 */
package com.welvitro.beans;

import java.net.URL;

public class GlobalOptions implements ISettableGlobalOptions {
    private URL url;
    private String user;
    private String password;
    private String serverProxyHost;
    /**
     * The port is kept as the text from the file and is not parsed, so a non-numeric value passes
     * through unchanged.
     */
    private String serverProxyPort;
    /**
     * loadConfigFile never sets this flag, so it stays false unless other code sets it.
     */
    private boolean overwriteTrustStoreInSsl;

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerProxyHost() {
        return serverProxyHost;
    }

    public void setServerProxyHost(String serverProxyHost) {
        this.serverProxyHost = serverProxyHost;
    }

    public String getServerProxyPort() {
        return serverProxyPort;
    }

    public void setServerProxyPort(String serverProxyPort) {
        this.serverProxyPort = serverProxyPort;
    }

    public boolean isOverwriteTrustStoreInSsl() {
        return overwriteTrustStoreInSsl;
    }

    public void setOverwriteTrustStoreInSsl(boolean overwriteTrustStoreInSsl) {
        this.overwriteTrustStoreInSsl = overwriteTrustStoreInSsl;
    }
}
