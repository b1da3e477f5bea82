package com.welvitro.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks of server URLs.
 */
public class URIUtils {
    private URIUtils() {
    }

    /**
     * A server URL must be http or https and name a host.
     */
    public static void validateUrl(URL url) throws MalformedURLException {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new MalformedURLException("The URL must start with http:// or https://");
        }
        if (url.getHost() == null || url.getHost().length() == 0) {
            throw new MalformedURLException("The URL must name a host");
        }
    }
}
