package com.welvitro.ccollab.datamodel;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A store of large contents by key, each with named auxiliary contents (such as page images).
 */
public interface ILargeObjectStore {
    /**
     * Returning false from visit ends the walk over the keys early.
     */
    interface ILargeObjectVisitor {
        /**
         * @return whether to go on to the next object
         */
        boolean visit(String objectKey) throws IOException;
    }

    /**
     * Returned by getObjectSummaryEstimate, so its counts are estimates, not exact totals.
     */
    interface IObjectSummary {
        int getNumObjects();

        long getTotalSize();
    }

    boolean exists(String key) throws IOException;

    boolean auxiliaryExists(String key, String name) throws IOException;

    void save(String key, InputStream content, IProgressMonitor monitor) throws IOException;

    /**
     * Auxiliary contents sit under an object's key, each by its own name.
     */
    void saveAuxiliary(String key, String name, InputStream content, IProgressMonitor monitor) throws IOException;

    InputStream load(String key) throws IOException;

    InputStream loadAuxiliary(String key, String name) throws IOException;

    void delete(String key) throws IOException;

    void accept(ILargeObjectVisitor visitor) throws IOException;

    IObjectSummary getObjectSummaryEstimate() throws IOException;
}
