/*
 * Holds client-wide product facts in one shared instance. The name is fixed, and each version
 * getter reads the OSGi bundle's version anew on each call. The login ticket and the reported
 * feature set are mutable state, changed only through their setters.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.collaborator.Collaborator;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * The client product: its name and version, the login ticket of this session and the edition
 * features the server reported at the last login.
 */
public class Product {
    public static final Product current = new Product();

    /**
     * Static and volatile, so a value set on one thread is seen by readers on others. It starts as
     * NONE, so callers before any setFeatures see no paid feature rather than null.
     */
    private static volatile ProductFeatures features = ProductFeatures.NONE;

    private volatile String cachedLoginTicketId;

    private Product() {
    }

    public String getProductName() {
        return "Collaborator";
    }

    private Version getVersion() {
        Bundle bundle = Platform.getBundle(Collaborator.ID);
        // If the bundle is not found, getBundle gives null, and every version getter falls back to
        // 0.0.0 with an empty qualifier.
        return bundle == null ? Version.emptyVersion : bundle.getVersion();
    }

    public String getProductVersion() {
        return getVersion().toString();
    }

    public String getProductVersionNumber() {
        Version version = getVersion();
        // Drops the qualifier, so a bundle version of 12.4.1.b7 gives "12.4.1".
        return version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
    }

    public String getProductInternalBuildNumber() {
        return getVersion().getQualifier();
    }

    public String getProductSupportEmail() {
        return "the administrator of your review server";
    }

    public String getCachedLoginTicketId() {
        return cachedLoginTicketId;
    }

    public void setCachedLoginTicketId(String loginTicketId) {
        this.cachedLoginTicketId = loginTicketId;
    }

    public static ProductFeatures getFeatures() {
        return features;
    }

    public static void setFeatures(ProductFeatures reported) {
        features = reported;
    }
}
