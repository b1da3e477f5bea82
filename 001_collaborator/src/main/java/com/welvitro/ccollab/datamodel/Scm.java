package com.welvitro.ccollab.datamodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.collaborator.json.interfaces.review.materials.ChangelistDescriptor;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmMultiVersionChange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Turns SCM changes into the Changelist objects the review server takes: the SCM, the commit's
 * information and each file with its path, change type, whether it is binary, and its version
 * before ("base") and after ("version"), each {"revision", "md5", "content"?}.
 */
public class Scm {
    /**
     * Holds static helpers only, so no instances are made.
     */
    private Scm() {
    }

    /**
     * What goes up as one changelist.
     */
    public static class ChangesetParameters {
        private final ScmMultiVersionChange change;

        public ChangesetParameters(ScmMultiVersionChange change) {
            this.change = change;
        }

        public ScmMultiVersionChange getChange() {
            return change;
        }
    }

    /**
     * Builds the Changelist object of the change and writes the contents of its versions into a
     * zip, one entry per content named by its MD5 checksum; the versions carry no content of
     * their own. Made for uploaded documents: the files' local paths are not sent.
     *
     * @param binaryFilePatterns the server's patterns of binary file names
     * @param targetZipFile where to write the zip
     * @param monitor only checked for cancellation, since callers share theirs
     */
    public static ChangelistDescriptor buildChangeset(String binaryFilePatterns, ChangesetParameters parameters, IScmSystem system,
            IScmConnectionParameters connection, File targetZipFile, IProgressMonitor monitor) throws IOException {
        // A null monitor becomes a no-op one, so the file loop can call isCanceled() without null
        // checks.
        IProgressMonitor progress = monitor != null ? monitor : new NullProgressMonitor();
        // The zip is opened before the try. The finally block then closes it on every exit,
        // including a cancellation thrown from the file loop, and a partly written zip is left
        // behind.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(targetZipFile));
        try {
            // Local paths stay out of uploaded documents, and postCommit is always false on this
            // path.
            JsonObject changelist = toJson(binaryFilePatterns, parameters.getChange(), system, connection, false, false, zip,
                    progress);
            return (ChangelistDescriptor) JsonUtils.fromJson(changelist, ChangelistDescriptor.class);
        } finally {
            zip.close();
        }
    }

    /**
     * Builds the Changelist object of the change with each version's content inline, in base64,
     * and the local path of each file that has one, by which the server answers getLocalFiles.
     *
     * @param postCommit whether the change is submitted to the SCM already
     */
    public static JsonObject toJson(String binaryFilePatterns, ScmMultiVersionChange change, IScmSystem system,
            IScmConnectionParameters connection, boolean postCommit, IProgressMonitor monitor) {
        IProgressMonitor progress = monitor != null ? monitor : new NullProgressMonitor();
        // One unit of work for the whole change; done() in the finally block ends it even on
        // cancellation.
        progress.beginTask("Preparing files", 1);
        try {
            // With a null zip every content goes inline, so the IOException here cannot come from
            // zip writes.
            return toJson(binaryFilePatterns, change, system, connection, postCommit, true, null, progress);
        } catch (IOException e) {
            // Nothing is written without a zip.
            throw new IllegalStateException(e);
        } finally {
            progress.done();
        }
    }

    private static JsonObject toJson(String binaryFilePatterns, ScmMultiVersionChange change, IScmSystem system,
            IScmConnectionParameters connection, boolean postCommit, boolean withLocalPaths, ZipOutputStream zip,
            IProgressMonitor monitor) throws IOException {
        JsonObject changelist = new JsonObject();
        changelist.addProperty("scm", system.getName());
        changelist.addProperty("scmConnection", connection != null ? connection.getDisplayName() : null);
        changelist.addProperty("id", change.getId());
        IScmCommitInfo commitInfo = change.getCommitInfo();
        changelist.addProperty("author", commitInfo != null ? commitInfo.getAuthor() : null);
        changelist.addProperty("comment", commitInfo != null ? commitInfo.getComment() : null);
        // The date is set only when both the commit info and its date exist; otherwise it is JSON
        // null.
        changelist.addProperty("date", commitInfo != null && commitInfo.getDate() != null ? formatDate(commitInfo) : null);
        changelist.addProperty("hostGuid", ConfigUtils.getClientGuid());
        changelist.addProperty("postCommit", postCommit);

        List<String> binaryPatterns = parsePatterns(binaryFilePatterns);
        // Checksums already written to the zip. Zip entry names must be unique, so the same
        // content in the base and version, or in several files, is written once and shared.
        Set<String> zipped = new HashSet<String>();
        JsonArray files = new JsonArray();
        for (ScmMultiVersionChange.FileChange fileChange : change.getFiles()) {
            // Checked before each file. OperationCanceledException is unchecked and leaves through
            // both public methods.
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            JsonObject file = new JsonObject();
            file.addProperty("path", fileChange.getPath());
            file.addProperty("localPath",
                    withLocalPaths && fileChange.getLocalPath() != null ? fileChange.getLocalPath().getPath() : null);
            // Sends the constant's name(), so renaming a change type constant changes what the
            // server receives.
            file.addProperty("changeType", fileChange.getChangeType().name());
            file.addProperty("binary", matches(fileChange.getPath(), binaryPatterns));
            file.add("base", toJson(fileChange.getBaseRevision(), fileChange.getBaseContent(), zip, zipped));
            file.add("version", toJson(fileChange.getRevision(), fileChange.getContent(), zip, zipped));
            files.add(file);
        }
        changelist.add("files", files);
        return changelist;
    }

    /**
     * @return {"revision", "md5", "content"} or, with a zip, {"revision", "md5"} with the content
     *         in the zip; null when there is no content
     */
    private static JsonObject toJson(String revision, byte[] content, ZipOutputStream zip, Set<String> zipped) throws IOException {
        // No content gives null, and Gson stores null as JSON null for "base" or "version".
        if (content == null) {
            return null;
        }
        JsonObject version = new JsonObject();
        String md5 = md5(content);
        version.addProperty("revision", revision);
        version.addProperty("md5", md5);
        if (zip == null) {
            version.addProperty("content", Base64.getEncoder().encodeToString(content));
        } else if (zipped.add(md5)) {
            zip.putNextEntry(new ZipEntry(md5));
            zip.write(content);
            zip.closeEntry();
        }
        return version;
    }

    /**
     * @return the content's MD5 checksum, in lower-case hex
     */
    public static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            // MD5 gives 16 bytes, so 32 hex characters. "%02x" prints a negative byte unsigned: -1
            // becomes "ff" and 10 becomes "0a".
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException("No MD5 in this Java", e);
        }
    }

    private static String formatDate(IScmCommitInfo commitInfo) {
        // Locale.US keeps the digits and fields ASCII. In UTC the Z pattern always prints "+0000".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(commitInfo.getDate());
    }

    /**
     * @return the wildcards of the text, which separates them by commas or white space
     */
    public static List<String> parsePatterns(String patterns) {
        List<String> list = new ArrayList<String>();
        // Null becomes an empty string and then an empty list. Each listed character is a
        // separator and runs of them yield no empty items, e.g. "*.png, *.JPG" gives ["*.png",
        // "*.JPG"].
        for (String pattern : StringUtils.split(StringUtils.defaultString(patterns), ", \t\r\n")) {
            list.add(pattern);
        }
        return list;
    }

    /**
     * @return whether one of the wildcards matches the file's name, or its whole path for a
     *         wildcard that holds a '/', ignoring case
     */
    public static boolean matches(String path, List<String> patterns) {
        // With no '/', lastIndexOf gives -1 and the whole path is the name; "img/a.PNG" gives
        // "a.PNG".
        String name = path.substring(path.lastIndexOf('/') + 1);
        for (String pattern : patterns) {
            // "*.png" is matched against "a.PNG" and matches, since case is ignored. A pattern
            // holding '/' is tried against the full path.
            if (FilenameUtils.wildcardMatch(pattern.indexOf('/') >= 0 ? path : name, pattern, IOCase.INSENSITIVE)) {
                return true;
            }
        }
        return false;
    }
}
