/*
 * Copies a stream in 8 KB chunks, stopping with OperationCanceledException once the monitor
 * reports cancellation.
 */
package com.welvitro.progress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Stream copies that can be cancelled from their progress monitor.
 */
public class IOUtilsWithProgress {
    private IOUtilsWithProgress() {
    }

    public static void copy(InputStream input, OutputStream output, IProgressMonitor monitor) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Cancellation is checked after each read, so a cancelled copy may already have
            // written earlier chunks.
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            output.write(buffer, 0, read);
        }
        // Reached only when the input ends; a cancel or an IOException skips done().
        monitor.done();
    }
}
