package com.welvitro.ccollab.datamodel;

/**
 * The edition features the server's licence grants, as it reported them at login.
 */
public class ProductFeatures {
    /** Before any login: no paid feature. */
    public static final ProductFeatures NONE = new ProductFeatures(null, false);

    /**
     * Null in NONE.
     */
    private final String token;
    /**
     * False in NONE, so before any login reviews are held to the default template.
     */
    private final boolean multipleWorkflows;

    public ProductFeatures(String token, boolean multipleWorkflows) {
        this.token = token;
        this.multipleWorkflows = multipleWorkflows;
    }

    /**
     * @return the server's edition token, kept in the client configuration
     */
    public Object getToken() {
        return token;
    }

    /**
     * @return whether reviews may use templates other than the default one
     */
    public boolean supportsMultipleWorkflows() {
        return multipleWorkflows;
    }
}
