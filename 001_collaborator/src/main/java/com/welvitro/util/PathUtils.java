package com.welvitro.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Temporary files and folders.
 */
public class PathUtils {
    private PathUtils() {
    }

    /**
     * Makes a new empty folder.
     *
     * @param parent where to make it; null for the system's temporary folder
     * @return its path
     */
    public static String createTempDir(String prefix, String suffix, File parent) throws IOException {
        File dir = parent == null ? Files.createTempDirectory(prefix).toFile()
                : Files.createTempDirectory(parent.toPath(), prefix).toFile();
        // The temporary-folder calls take only a prefix, so a suffix is added by renaming.
        if (suffix != null && suffix.length() > 0) {
            File renamed = new File(dir.getPath() + suffix);
            // If the rename fails the folder keeps its name without the suffix, and that path is
            // returned.
            if (dir.renameTo(renamed)) {
                dir = renamed;
            }
        }
        return dir.getPath();
    }

    public static File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix);
    }
}
