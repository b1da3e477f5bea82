/*
 * Keeps large objects on disk under one root folder, with one subfolder per key holding the main
 * content in a file named content beside any named auxiliary files. Every key passes through
 * objectDir, which refuses empty keys, keys holding a path separator and keys starting with a dot.
 * Every save goes through write, which copies into a .part file and renames it into place. accept
 * and getObjectSummaryEstimate scan only the direct subfolders of the root.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.progress.IOUtilsWithProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A large object store in a folder: each object is a folder named by its key, holding the content
 * as "content" and each auxiliary content under its own name.
 */
public class SimpleLargeContentStore implements ILargeObjectStore {
    private static final String CONTENT = "content";

    private final File root;

    public SimpleLargeContentStore(String rootPath) {
        this.root = new File(rootPath);
    }

    public void initialize() throws IOException {
        FileUtils.forceMkdir(root);
    }

    private File objectDir(String key) {
        // For example, "abc" is accepted, while "a/b", "..", ".hidden" and "" throw
        // IllegalArgumentException; both separators are checked on every platform.
        if (key == null || key.isEmpty() || key.contains("/") || key.contains("\\") || key.startsWith(".")) {
            throw new IllegalArgumentException("Not a valid content key: " + key);
        }
        return new File(root, key);
    }

    public boolean exists(String key) {
        // An object counts as present only when its content file exists; a folder holding only
        // auxiliary files gives false.
        return new File(objectDir(key), CONTENT).isFile();
    }

    public boolean auxiliaryExists(String key, String name) {
        return new File(objectDir(key), name).isFile();
    }

    public void save(String key, InputStream content, IProgressMonitor monitor) throws IOException {
        write(new File(objectDir(key), CONTENT), content, monitor);
    }

    public void saveAuxiliary(String key, String name, InputStream content, IProgressMonitor monitor) throws IOException {
        write(new File(objectDir(key), name), content, monitor);
    }

    /**
     * Writes to a temporary file first, so a failed download leaves no partial content behind.
     */
    private void write(File target, InputStream content, IProgressMonitor monitor) throws IOException {
        FileUtils.forceMkdir(target.getParentFile());
        // For a target of root/k/content this is root/k/content.part; if the copy throws, the
        // exception propagates before the rename, so the target is not replaced.
        File partial = new File(target.getPath() + ".part");
        OutputStream out = new FileOutputStream(partial);
        try {
            IOUtilsWithProgress.copy(content, out, monitor);
        } finally {
            // Closing before the rename makes sure the .part file holds every copied byte when it
            // is moved.
            out.close();
        }
        // renameTo reports failure by returning false rather than by throwing, and whether it
        // replaces an existing target depends on the platform. On failure the .part file is
        // deleted and an IOException is thrown.
        if (!partial.renameTo(target)) {
            FileUtils.deleteQuietly(partial);
            throw new IOException("Could not store " + target);
        }
    }

    public InputStream load(String key) throws IOException {
        // An absent object throws FileNotFoundException; the caller owns the returned stream and
        // must close it.
        return new FileInputStream(new File(objectDir(key), CONTENT));
    }

    public InputStream loadAuxiliary(String key, String name) throws IOException {
        return new FileInputStream(new File(objectDir(key), name));
    }

    public void delete(String key) throws IOException {
        // Removes the whole key folder, taking the content and every auxiliary file with it.
        FileUtils.deleteDirectory(objectDir(key));
    }

    public void accept(ILargeObjectVisitor visitor) throws IOException {
        File[] dirs = root.listFiles();
        // listFiles gives null when the root is missing or is not a folder, so the visitor is
        // never called.
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            // Plain files in the root are skipped, and a visitor that returns false stops the walk
            // early; the order is whatever listFiles gives.
            if (dir.isDirectory() && !visitor.visit(dir.getName())) {
                return;
            }
        }
    }

    /**
     * Recounts on each call, summing each folder recursively. For example, two key folders of 10
     * and 5 bytes give 2 objects and 15 bytes, and any .part files are counted too.
     */
    public IObjectSummary getObjectSummaryEstimate() {
        File[] dirs = root.listFiles();
        int count = 0;
        long size = 0;
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    count++;
                    size += FileUtils.sizeOfDirectory(dir);
                }
            }
        }
        // The anonymous class below can capture only final locals, hence these copies of the
        // running totals.
        final int numObjects = count;
        final long totalSize = size;
        return new IObjectSummary() {
            public int getNumObjects() {
                return numObjects;
            }

            public long getTotalSize() {
                return totalSize;
            }
        };
    }
}
