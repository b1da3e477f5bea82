package com.welvitro.ccollab.datamodel;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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
        // The slash is added only if missing, so a server address with or without one gives a
        // single slash. Review 12 in planning gives "ui/review/12/edit".
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + "ui/review/" + reviewId + (planning ? "/edit" : "");
    }

    /**
     * @param paths local paths of files, as the server keeps them (see getLocalFiles); may be null
     * @return the files
     */
    public static List<File> getReviewLocalPaths(List<String> paths) {
        List<File> files = new ArrayList<File>();
        // A null list gives an empty list, not null.
        if (paths != null) {
            for (String path : paths) {
                files.add(new File(path));
            }
        }
        return files;
    }
}
