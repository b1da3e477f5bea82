package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The versions of the files in the reviews' materials and their contents, kept in memory: the
 * store that the review files ({@link ReviewFiles}), the uploads ({@link AddToReview}) and the
 * conversations on files ({@link ReviewCommands}) share.
 *
 * Stored form: each file of a changelist (an "entry", which the summary shows as a
 * ReviewSummaryFile) lists the versions it brought into the review, oldest first, the last one
 * being its "versionId":
 * "versions": [{"id", "path"? (default: the entry's), "revision"?, and in the data file the
 * content as "lines" (text, each line ending with a newline) or "base64"}]. A version without
 * content is that of a deleted file, but for URL and SIMULINK sources, whose content is their
 * address. At start the contents move into memory and each version gets its "md5". An entry may
 * name the version its change was made on ("baseVersionId"; by default the one before its newest).
 *
 * A file of a review is every entry of one path: its versions are theirs, ordered by id (ids grow
 * as versions are added and are unique over the server). Its conversations stay stored with the
 * entry that holds the version they were started on, with that "versionId" (absent in the data
 * file: the entry's newest version).
 *
 * Each changelist gets a server id ("changelistId") and keeps what its upload said about it
 * ("scm", "scmId", "author", "comment", "hostGuid", "postCommit"; per file "localPath", "binary").
 */
class Materials {
    /** The content of each version that has one, by version id. */
    private final Map<Integer, byte[]> contents = new HashMap<>();
    private int lastVersionId;
    private int lastChangelistId;
    private int lastMaterialsId;
    /** The consolidation method of the materials that uploads add: the server's, from the data's globals. */
    private final JsonElement defaultConsolidationMethod;

    Materials(JsonObject data) {
        defaultConsolidationMethod = data.getAsJsonObject("globals").get("defaultConsolidationMethod");
        for (JsonElement r : data.getAsJsonArray("reviews")) {
            for (JsonElement m : r.getAsJsonObject().getAsJsonArray("materials")) {
                for (JsonElement c : m.getAsJsonObject().getAsJsonArray("changelists")) {
                    load(m.getAsJsonObject(), c.getAsJsonObject());
                }
            }
        }
    }

    /** Turns a changelist of the data file into the stored form. */
    private void load(JsonObject materials, JsonObject changelist) {
        if (!changelist.has("changelistId")) {
            changelist.addProperty("changelistId", ++lastChangelistId);
        }
        lastChangelistId = Math.max(lastChangelistId, changelist.get("changelistId").getAsInt());
        String name = changelist.get("name").getAsString();
        if (!changelist.has("scmId") && name.matches("[0-9a-f]{7,40}")) {
            changelist.addProperty("scmId", name);
        }
        if (!changelist.has("scm")) {
            // "Git: webapp (main)" is a git repository; uploaded files have no SCM.
            String displayName = materials.get("displayName").getAsString();
            changelist.addProperty("scm", displayName.contains(":")
                    ? displayName.substring(0, displayName.indexOf(':')).trim().toLowerCase() : "none");
        }
        for (JsonElement f : changelist.getAsJsonArray("files")) {
            JsonObject entry = f.getAsJsonObject();
            if (!entry.has("versions")) {
                // Data without contents: the newest version alone, its content a note saying so.
                JsonObject version = new JsonObject();
                version.add("id", entry.get("versionId"));
                if (!entry.get("changeType").getAsString().equals("DELETED")) {
                    version.add("lines", new JsonArray());
                    version.getAsJsonArray("lines").add("(The stand-in's data holds no content for this file.)");
                }
                JsonArray versions = new JsonArray();
                versions.add(version);
                entry.add("versions", versions);
            }
            JsonArray versions = entry.getAsJsonArray("versions");
            for (JsonElement v : versions) {
                JsonObject version = v.getAsJsonObject();
                byte[] content = null;
                if (version.has("lines")) {
                    StringBuilder text = new StringBuilder();
                    for (JsonElement line : version.getAsJsonArray("lines")) {
                        text.append(line.getAsString()).append('\n');
                    }
                    content = text.toString().getBytes(StandardCharsets.UTF_8);
                } else if (version.has("base64")) {
                    content = Base64.getDecoder().decode(version.get("base64").getAsString());
                }
                version.remove("lines");
                version.remove("base64");
                putContent(entry, version, content);
                lastVersionId = Math.max(lastVersionId, version.get("id").getAsInt());
            }
            int newest = versions.get(versions.size() - 1).getAsJsonObject().get("id").getAsInt();
            if (newest != entry.get("versionId").getAsInt()) {
                throw new IllegalStateException("The newest version of " + entry.get("path").getAsString() + " is " + newest
                        + ", but its versionId " + entry.get("versionId"));
            }
        }
    }

    /** Keeps the version's content (for URL and SIMULINK sources, their address) and its md5. */
    private void putContent(JsonObject entry, JsonObject version, byte[] content) {
        String source = entry.get("fileSource").getAsString();
        if (content == null && (source.equals("URL") || source.equals("SIMULINK"))) {
            content = path(entry, version).getBytes(StandardCharsets.UTF_8);
        }
        if (content != null) {
            contents.put(version.get("id").getAsInt(), content);
            version.addProperty("md5", md5(content));
        }
    }

    // ---- lookups ----

    /** @return the review's file entries, in the order of its materials and changelists */
    static List<JsonObject> entries(JsonObject review) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement m : review.getAsJsonArray("materials")) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("changelists")) {
                for (JsonElement f : c.getAsJsonObject().getAsJsonArray("files")) {
                    entries.add(f.getAsJsonObject());
                }
            }
        }
        return entries;
    }

    /** @return the entry of the review that holds the version, or null */
    static JsonObject entryOf(JsonObject review, int versionId) {
        for (JsonObject entry : entries(review)) {
            if (version(entry, versionId) != null) {
                return entry;
            }
        }
        return null;
    }

    /** @return the entry's stored version of that id, or null */
    static JsonObject version(JsonObject entry, int versionId) {
        for (JsonElement v : Reviews.array(entry, "versions")) {
            if (v.getAsJsonObject().get("id").getAsInt() == versionId) {
                return v.getAsJsonObject();
            }
        }
        return null;
    }

    /** A version of an entry. */
    static final class Version {
        final JsonObject entry;
        final JsonObject stored;

        Version(JsonObject entry, JsonObject stored) {
            this.entry = entry;
            this.stored = stored;
        }

        int id() {
            return stored.get("id").getAsInt();
        }
    }

    /** @return every version of the file of that path in the review, oldest first */
    static List<Version> versions(JsonObject review, String path) {
        List<Version> versions = new ArrayList<>();
        for (JsonObject entry : entries(review)) {
            if (entry.get("path").getAsString().equals(path)) {
                for (JsonElement v : entry.getAsJsonArray("versions")) {
                    versions.add(new Version(entry, v.getAsJsonObject()));
                }
            }
        }
        versions.sort((a, b) -> Integer.compare(a.id(), b.id()));
        return versions;
    }

    /** @return the newest version of the file of that path in the review, or null if it has none */
    static Version newest(JsonObject review, String path) {
        List<Version> versions = versions(review, path);
        return versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }

    /** @return the version's path: its own, else its entry's */
    static String path(JsonObject entry, JsonObject version) {
        return (version.has("path") ? version : entry).get("path").getAsString();
    }

    /** @return the id of the version the stored conversation of the entry was started on */
    static int versionIdOf(JsonObject conversation, JsonObject entry) {
        return (conversation.has("versionId") ? conversation : entry).get("versionId").getAsInt();
    }

    /** @return the id of the version the entry's change was made on, or null if there is none */
    static Integer baseVersionId(JsonObject entry) {
        if (entry.has("baseVersionId")) {
            return entry.get("baseVersionId").isJsonNull() ? null : entry.get("baseVersionId").getAsInt();
        }
        JsonArray versions = entry.getAsJsonArray("versions");
        return versions.size() < 2 ? null : versions.get(versions.size() - 2).getAsJsonObject().get("id").getAsInt();
    }

    /**
     * @return the stored conversation of the file (every entry of the entry's path) at that place:
     *         started on that version at that locator, or for an OVERALL locator the file's overall
     *         conversation, whatever version it was started on; null if there is none
     */
    static JsonObject conversation(JsonObject review, JsonObject entry, int versionId, JsonObject locator) {
        boolean overall = locator.get("type").getAsString().equals("OVERALL");
        for (JsonObject candidate : entries(review)) {
            if (!candidate.get("path").equals(entry.get("path"))) {
                continue;
            }
            for (JsonElement c : Reviews.array(candidate, "conversations")) {
                JsonObject conversation = c.getAsJsonObject();
                if (conversation.get("locator").equals(locator) && (overall || versionIdOf(conversation, candidate) == versionId)) {
                    return conversation;
                }
            }
        }
        return null;
    }

    /** @return the version's content, or null if it has none */
    byte[] content(int versionId) {
        return contents.get(versionId);
    }

    // ---- adding ----

    /**
     * Appends a new version to the entry's versions.
     *
     * @param content null for a deleted file's version
     * @return the stored version
     */
    JsonObject addVersion(JsonObject entry, String revision, byte[] content) {
        JsonObject version = new JsonObject();
        version.addProperty("id", ++lastVersionId);
        version.addProperty("revision", revision);
        if (!entry.has("versions")) {
            entry.add("versions", new JsonArray());
        }
        entry.getAsJsonArray("versions").add(version);
        putContent(entry, version, content);
        return version;
    }

    /** @return a new id for a changelist */
    int nextChangelistId() {
        return ++lastChangelistId;
    }

    /** @return the review's ScmMaterials of that display name, added if it has none */
    JsonObject scmMaterials(JsonObject review, String displayName) {
        JsonArray all = review.getAsJsonArray("materials");
        for (JsonElement m : all) {
            if (m.getAsJsonObject().get("displayName").getAsString().equals(displayName)) {
                return m.getAsJsonObject();
            }
        }
        JsonObject materials = new JsonObject();
        materials.addProperty("id", "scm-" + ++lastMaterialsId);
        materials.addProperty("displayName", displayName);
        materials.add("defaultConsolidationMethod", defaultConsolidationMethod);
        materials.add("changelists", new JsonArray());
        all.add(materials);
        return materials;
    }

    /** @return the content's MD5 checksum, in lower-case hex */
    static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No MD5 in this Java", e);
        }
    }
}
