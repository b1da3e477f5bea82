/*
 * Reads and writes one properties file, config.properties in the .ccollab folder under the user's
 * home, one key at a time. Nothing is cached: each read loads the whole file again, and each save
 * loads it, changes one key and rewrites the whole file, so the next read sees the change.
 * loadConfigFile turns the same properties into server options (url, user, password, proxy) and an
 * SCM options bean, which it fills by property name through ValidateBeanUtils. Typed helpers wrap
 * get and saveConfig for fixed keys such as the last review and the external diff commands.
 */
package com.welvitro.beans;

import com.welvitro.collections.Pair;
import com.welvitro.utils.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * The client's own configuration, kept as a properties file in the preference directory under the
 * user's home, shared by every program of the client on this machine.
 */
public class ConfigUtils {
    /**
     * The file name is resolved inside getPreferenceDirectory; the keys below share that file with
     * the url, user, password and proxy keys that loadConfigFile reads.
     */
    private static final String CONFIG_FILE = "config.properties";
    private static final String LOGIN_TICKET = "login-ticket";
    private static final String CLIENT_GUID = "client-guid";
    private static final String LAST_REVIEW = "last-review";
    private static final String PRODUCT_TOKEN = "product-token";
    private static final String DIFF_SINGLE_COMMAND = "external-diff-single-file-command";
    private static final String DIFF_SINGLE_ARGS = "external-diff-single-file-args";
    private static final String DIFF_MULTIPLE_COMMAND = "external-diff-multiple-files-command";
    private static final String DIFF_MULTIPLE_ARGS = "external-diff-multiple-files-args";

    private ConfigUtils() {
    }

    /**
     * For a user.home of /home/u this gives /home/u/.ccollab; the folder is not created here, only
     * by saveConfig.
     */
    public static String getPreferenceDirectory() {
        return new File(System.getProperty("user.home"), ".ccollab").getPath();
    }

    private static File getConfigFile() {
        return new File(getPreferenceDirectory(), CONFIG_FILE);
    }

    /**
     * A missing path, or one that is not a regular file, gives empty properties, so a first run
     * reads every key as null instead of failing. The method holds the same class lock as
     * saveConfig, so within this JVM a read never overlaps a save.
     */
    private static synchronized Properties load(File file) throws IOException {
        Properties props = new Properties();
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                // Closing in finally releases the file handle even when load throws on a malformed
                // file.
                in.close();
            }
        }
        return props;
    }

    /**
     * @return the value stored under the key, or null
     */
    public static String getConfig(String key) {
        return get(key);
    }

    /**
     * A read error becomes null, the same answer as a missing key, so callers cannot tell the two
     * apart.
     */
    private static String get(String key) {
        try {
            return load(getConfigFile()).getProperty(key);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Stores the value under the key; a blank value removes the key.
     */
    public static synchronized void saveConfig(String key, String value) {
        File file = getConfigFile();
        try {
            Properties props = load(file);
            // Blank means null, empty or whitespace only; removing the key keeps empty entries out
            // of the file, and it is how clearPassword deletes the password.
            if (StringUtils.isBlank(value)) {
                props.remove(key);
            } else {
                props.setProperty(key, value);
            }
            // The .ccollab folder is made on the first save; the result of mkdirs is not checked,
            // so a folder that can't be made shows up as the FileOutputStream failure below.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                // Writes back every key that was just loaded plus the change, replacing the whole
                // file; with a null comment, store writes only its timestamp header line.
                props.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Read or write failures become unchecked, with the file path in the message.
            throw new IllegalStateException("Could not save " + file + ": " + e.getMessage(), e);
        }
    }

    public static Pair<IGlobalOptions, IScmOptions> loadConfigFiles() throws IOException {
        return loadConfigFile(getConfigFile());
    }

    /**
     * A blank url leaves the URL null, and a malformed one throws MalformedURLException to the
     * caller. Every key, including the fixed keys above, is offered to the SCM bean, which takes
     * only the names of its own properties.
     */
    public static Pair<IGlobalOptions, IScmOptions> loadConfigFile(File file) throws IOException {
        Properties props = load(file);
        GlobalOptions global = new GlobalOptions();
        String url = props.getProperty("url");
        if (StringUtils.isNotBlank(url)) {
            global.setUrl(new URL(url));
        }
        global.setUser(props.getProperty("user"));
        global.setPassword(props.getProperty("password"));
        global.setServerProxyHost(props.getProperty("server-proxy-host"));
        global.setServerProxyPort(props.getProperty("server-proxy-port"));
        ScmOptions scm = new ScmOptions();
        Map<String, String> entries = new HashMap<String, String>();
        for (String key : props.stringPropertyNames()) {
            entries.put(key, props.getProperty(key));
        }
        ValidateBeanUtils.loadFromMapBestEffort(entries, scm);
        return Pair.<IGlobalOptions, IScmOptions> of(global, scm);
    }

    public static void clearPassword() {
        saveConfig("password", null);
    }

    public static void saveLoginTicketId(String loginTicketId) {
        saveConfig(LOGIN_TICKET, loginTicketId);
    }

    public static String getLoginTicketId() {
        return get(LOGIN_TICKET);
    }

    /**
     * A null token passes null to saveConfig, which removes the key.
     */
    public static void saveProductToken(Object token) {
        saveConfig(PRODUCT_TOKEN, token == null ? null : token.toString());
    }

    /**
     * @return the id of the review changes were last added to; -1 for none
     */
    public static int getLastReview() {
        String lastReview = get(LAST_REVIEW);
        // isNumeric is true for "" and false for null and for a minus sign, so the length check
        // rules out "", and a stored -1 reads back as -1 through the fallback. For example, "42"
        // gives 42 and "abc" gives -1; a run of digits too long for int makes parseInt throw
        // NumberFormatException.
        return StringUtils.isNumeric(lastReview) && lastReview.length() > 0 ? Integer.parseInt(lastReview) : -1;
    }

    public static void saveLastReview(int reviewId) {
        saveConfig(LAST_REVIEW, String.valueOf(reviewId));
    }

    /**
     * The id of this client machine, made once and kept.
     */
    public static synchronized String getClientGuid() {
        // Synchronized, so two threads here can't each make a different id. The first call stores
        // a new id from Hashing.getGuid, and later calls read that id back.
        String guid = get(CLIENT_GUID);
        if (StringUtils.isBlank(guid)) {
            guid = Hashing.getGuid();
            saveConfig(CLIENT_GUID, guid);
        }
        return guid;
    }

    public static String getExternalDiffSingleFileCommand() {
        return get(DIFF_SINGLE_COMMAND);
    }

    public static String getExternalDiffSingleFileCommandArgs() {
        return get(DIFF_SINGLE_ARGS);
    }

    public static String getExternalDiffMultipleFilesCommand() {
        return get(DIFF_MULTIPLE_COMMAND);
    }

    public static String getExternalDiffMultipleFilesCommandArgs() {
        return get(DIFF_MULTIPLE_ARGS);
    }

    /**
     * Stores the path as given, relative or absolute.
     */
    public static void saveExternalDiffSingleFileCommand(File command) {
        saveConfig(DIFF_SINGLE_COMMAND, command.getPath());
    }

    public static void saveExternalDiffSingleFileCommandArgs(String args) {
        saveConfig(DIFF_SINGLE_ARGS, args);
    }

    public static void saveExternalDiffMultipleFilesCommand(File command) {
        saveConfig(DIFF_MULTIPLE_COMMAND, command.getPath());
    }

    public static void saveExternalDiffMultipleFilesCommandArgs(String args) {
        saveConfig(DIFF_MULTIPLE_ARGS, args);
    }
}
