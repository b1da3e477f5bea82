package com.welvitro.ccollab.datamodel;

import java.net.URL;

/**
 * Helpers about reviews that need no server.
 */
public class DataModelUtils {
    private DataModelUtils() {
    }

    /**
     * @return the address of the review's page in the server's web interface; a review in
     *         planning opens on its edit page
     */
    public static String getUrlToReviewFull(URL serverUrl, int reviewId, boolean planning) {
        String base = serverUrl.toExternalForm();
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + "ui/review/" + reviewId + (planning ? "/edit" : "");
    }
}
