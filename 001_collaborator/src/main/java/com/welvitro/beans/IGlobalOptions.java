package com.welvitro.beans;

import java.net.URL;

/**
 * How to reach and log in to the review server.
 */
public interface IGlobalOptions {
    /**
     * Null when the configuration gives no URL, or a blank one.
     */
    URL getUrl();

    String getUser();

    String getPassword();

    String getServerProxyHost();

    String getServerProxyPort();

    boolean isOverwriteTrustStoreInSsl();
}
