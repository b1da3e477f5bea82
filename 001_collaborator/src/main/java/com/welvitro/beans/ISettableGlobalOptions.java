/*
 * The write side of the server options, so code can fill an IGlobalOptions before passing it on
 * read-only.
 */
package com.welvitro.beans;

import java.net.URL;

public interface ISettableGlobalOptions extends IGlobalOptions {
    void setUrl(URL url);

    void setUser(String user);

    void setPassword(String password);

    void setServerProxyHost(String host);

    void setServerProxyPort(String port);

    void setOverwriteTrustStoreInSsl(boolean overwrite);
}
