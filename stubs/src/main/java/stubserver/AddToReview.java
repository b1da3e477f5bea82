package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.ReviewServer.ApiError;

/**
 * What the Add to Review wizard asks of the server: making a review ("commandsApi.createReview"),
 * finding the reviews changes may go to, and adding changelists to a review's materials, with the
 * contents inline ("commandsApi.addChangelists") or in zips whose entries are named by the
 * contents' md5 ("reviewApi.reviewMaterialsApi.addFiles"). Each changelist is checked whole
 * before anything is stored, so a refused upload changes nothing; stored, it is a changelist of
 * the review's materials with new versions of its files in {@link Materials}, which the next
 * summary, review file and content request show.
 *
 * Rule (InvalidInput with the reason): changes may go to a review that has not ended, if the
 * user takes part in it or anyone may see it. A commit (a changelist with an "id") goes to the
 * same repository of a review once; other changelists whose name a repository has already get
 * " (2)", " (3)"... added to it, since the client tells changelists apart by name.
 */
class AddToReview {
    /** The server's wildcards of binary file names. */
    static final String BINARY_FILE_PATTERNS = "*.png, *.jpg, *.jpeg, *.gif, *.bmp, *.ico, *.zip, *.jar, *.class, *.pdf, "
            + "*.doc, *.docx, *.xls, *.xlsx";
    private static final Set<String> CHANGE_TYPES = new HashSet<>(Arrays.asList("ADDED", "MODIFIED", "DELETED", "BRANCHED",
            "INTEGRATED", "REVERTED", "REVIEWED", "UPLOADED"));
    private static final Pattern MD5 = Pattern.compile("[0-9a-fA-F]{32}");
    private static final String DEFAULT_TITLE = "Untitled review";

    private final JsonObject data;
    private final Reviews reviews;
    private final Materials materials;
    private int lastReviewId;

    AddToReview(JsonObject data, Reviews reviews, Materials materials) {
        this.data = data;
        this.reviews = reviews;
        this.materials = materials;
    }

    static JsonPrimitive binaryFilePatterns() {
        return new JsonPrimitive(BINARY_FILE_PATTERNS);
    }

    // ---- reviews ----

    /**
     * Makes a review in planning, of the default template, with the requester as its author and
     * the template's default values in its custom fields.
     *
     * @param request {"title"?}: none or a blank one gives "Untitled review"
     */
    JsonObject createReview(JsonObject user, JsonObject request) {
        // The default template; failing that, the first active one.
        JsonObject template = null;
        for (JsonElement t : data.getAsJsonArray("templates")) {
            JsonObject candidate = t.getAsJsonObject();
            boolean isDefault = candidate.get("default").getAsBoolean();
            if (candidate.get("active").getAsBoolean() && (template == null || isDefault && !template.get("default").getAsBoolean())) {
                template = candidate;
            }
        }
        if (template == null) {
            throw new ApiError("InvalidInput", "There is no active review template");
        }
        String title = Reviews.present(request, "title") ? request.get("title").getAsString().trim() : "";
        for (JsonElement r : data.getAsJsonArray("reviews")) {
            lastReviewId = Math.max(lastReviewId, r.getAsJsonObject().get("id").getAsInt());
        }

        JsonObject review = new JsonObject();
        review.addProperty("id", ++lastReviewId);
        review.addProperty("title", title.isEmpty() ? DEFAULT_TITLE : title);
        review.addProperty("phase", "PLANNING");
        review.add("templateId", template.get("id"));
        review.add("groupGuid", JsonNull.INSTANCE);
        review.addProperty("creationDate", Reviews.now());
        review.add("completionDate", JsonNull.INSTANCE);
        JsonObject values = new JsonObject();
        for (JsonElement f : template.getAsJsonArray("reviewCustomFields")) {
            JsonElement defaultValue = f.getAsJsonObject().get("defaultValue");
            if (defaultValue != null && !defaultValue.isJsonNull() && !defaultValue.getAsString().isEmpty()) {
                JsonArray value = new JsonArray();
                value.add(defaultValue);
                values.add(f.getAsJsonObject().get("title").getAsString(), value);
            }
        }
        review.add("customFieldValues", values);
        JsonObject author = new JsonObject();
        author.add("userId", user.get("id"));
        author.addProperty("role", Reviews.authorRoleName(template));
        author.addProperty("state", "NEW");
        JsonArray participants = new JsonArray();
        participants.add(author);
        review.add("participants", participants);
        review.add("materials", new JsonArray());
        JsonObject conversation = new JsonObject();
        conversation.add("comments", new JsonArray());
        conversation.add("defects", new JsonArray());
        conversation.add("acceptedBy", new JsonArray());
        review.add("conversation", conversation);
        review.add("checklists", new JsonArray());
        review.add("remoteSystemItems", new JsonArray());
        data.getAsJsonArray("reviews").add(review);
        return reviewInfo(review);
    }

    /** @return the ReviewInfo of the review, or null if there is none */
    JsonElement findReviewById(JsonObject user, int reviewId) {
        if (reviews.find("reviews", "id", new JsonPrimitive(reviewId)) == null) {
            return JsonNull.INSTANCE;
        }
        return reviewInfo(reviews.review(user, reviewId));
    }

    /**
     * @param request {"scmId"?: only reviews holding a changelist of that SCM id}
     * @return {"reviews": [ReviewInfo]}: the reviews the user may add changes to, newest first
     */
    JsonObject reviewsCanUploadChangelists(JsonObject user, JsonObject request) {
        String scmId = Reviews.present(request, "scmId") ? request.get("scmId").getAsString() : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement r : data.getAsJsonArray("reviews")) {
            JsonObject review = r.getAsJsonObject();
            if (whyNotAllowedToAddChanges(review, Reviews.id(user)) == null && (scmId == null || holds(review, scmId))) {
                found.add(review);
            }
        }
        found.sort((a, b) -> {
            int byDate = b.get("creationDate").getAsString().compareTo(a.get("creationDate").getAsString());
            return byDate != 0 ? byDate : Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt());
        });
        JsonArray infos = new JsonArray();
        for (JsonObject review : found) {
            infos.add(reviewInfo(review));
        }
        JsonObject response = new JsonObject();
        response.add("reviews", infos);
        return response;
    }

    private static boolean holds(JsonObject review, String scmId) {
        for (JsonElement m : review.getAsJsonArray("materials")) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("changelists")) {
                if (c.getAsJsonObject().has("scmId") && c.getAsJsonObject().get("scmId").getAsString().equals(scmId)) {
                    return true;
                }
            }
        }
        return false;
    }

    String whyNotAllowedToAddChanges(JsonObject review, int userId) {
        if (Reviews.isTerminal(review)) {
            return "Review #" + review.get("id").getAsInt() + " is " + Reviews.phaseText(review);
        }
        if (!reviews.maySee(review, userId)) {
            return "You are not a participant of Review #" + review.get("id").getAsInt();
        }
        return null;
    }

    static JsonObject reviewInfo(JsonObject review) {
        JsonObject info = new JsonObject();
        info.add("reviewId", review.get("id"));
        info.add("title", review.get("title"));
        info.addProperty("displayText", "Review #" + review.get("id").getAsInt() + ": " + review.get("title").getAsString());
        return info;
    }

    // ---- the materials ----

    /** @return the local path of each file of the review that came from that client host, once each */
    JsonArray localFiles(JsonObject user, int reviewId, String hostGuid) {
        Set<String> paths = new LinkedHashSet<>();
        for (JsonElement m : reviews.review(user, reviewId).getAsJsonArray("materials")) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("changelists")) {
                JsonObject changelist = c.getAsJsonObject();
                if (hostGuid == null || !Reviews.present(changelist, "hostGuid")
                        || !changelist.get("hostGuid").getAsString().equals(hostGuid)) {
                    continue;
                }
                for (JsonElement f : changelist.getAsJsonArray("files")) {
                    if (Reviews.present(f.getAsJsonObject(), "localPath")) {
                        paths.add(f.getAsJsonObject().get("localPath").getAsString());
                    }
                }
            }
        }
        JsonArray answer = new JsonArray();
        paths.forEach(answer::add);
        return answer;
    }

    /**
     * @return the review's changelists as the uploads gave them, with the server's "id" of each
     *         changelist and its SCM id (the uploaded "id") as "scmId"; each version with the
     *         "versionId" that holds it
     */
    JsonArray versions(JsonObject user, int reviewId) {
        JsonObject review = reviews.review(user, reviewId);
        List<String> binaryPatterns = Arrays.asList(BINARY_FILE_PATTERNS.split("[,\\s]+"));
        JsonArray answer = new JsonArray();
        for (JsonElement m : review.getAsJsonArray("materials")) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("changelists")) {
                JsonObject stored = c.getAsJsonObject();
                JsonObject changelist = new JsonObject();
                changelist.add("id", stored.get("changelistId"));
                changelist.add("scm", stored.get("scm"));
                changelist.add("scmConnection", m.getAsJsonObject().get("displayName"));
                changelist.add("scmId", member(stored, "scmId"));
                changelist.add("author", member(stored, "author"));
                changelist.add("comment", stored.has("comment") ? stored.get("comment") : stored.get("description"));
                changelist.add("date", stored.get("date"));
                changelist.add("hostGuid", member(stored, "hostGuid"));
                changelist.addProperty("postCommit", stored.has("postCommit") ? stored.get("postCommit").getAsBoolean()
                        : stored.has("scmId"));
                JsonArray files = new JsonArray();
                for (JsonElement f : stored.getAsJsonArray("files")) {
                    JsonObject entry = f.getAsJsonObject();
                    JsonObject file = new JsonObject();
                    file.add("path", entry.get("path"));
                    file.add("localPath", member(entry, "localPath"));
                    file.add("changeType", entry.get("changeType"));
                    file.addProperty("binary", entry.has("binary") ? entry.get("binary").getAsBoolean()
                            : matches(entry.get("path").getAsString(), binaryPatterns));
                    Integer baseVersionId = Materials.baseVersionId(entry);
                    file.add("base", baseVersionId == null ? JsonNull.INSTANCE : versionInfo(review, baseVersionId));
                    JsonObject version = versionInfo(review, entry.get("versionId").getAsInt());
                    file.add("version", version.get("md5").isJsonNull() ? JsonNull.INSTANCE : version);
                    files.add(file);
                }
                changelist.add("files", files);
                answer.add(changelist);
            }
        }
        return answer;
    }

    private static JsonObject versionInfo(JsonObject review, int versionId) {
        JsonObject stored = Materials.version(Materials.entryOf(review, versionId), versionId);
        JsonObject version = new JsonObject();
        version.add("revision", member(stored, "revision"));
        version.add("md5", member(stored, "md5"));
        version.addProperty("versionId", versionId);
        return version;
    }

    private static JsonElement member(JsonObject object, String name) {
        return object.has(name) ? object.get(name) : JsonNull.INSTANCE;
    }

    /** A wildcard ('*', '?') matches the file's name, or its whole path if it holds a '/', ignoring case. */
    static boolean matches(String path, List<String> patterns) {
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        for (String pattern : patterns) {
            String regex = Pattern.quote(pattern.toLowerCase(Locale.ROOT)).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
            if (!pattern.isEmpty() && (pattern.contains("/") ? path.toLowerCase(Locale.ROOT) : name).matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the changelists, each version's content inline as "content" (base64). */
    void addChangelists(JsonObject user, int reviewId, JsonArray changelists) {
        add(user, reviewId, changelists, null);
    }

    /**
     * Adds the request's changelists, each version's content being the entry of the zips named by
     * its md5.
     *
     * @param request {"reviewId", "changelists": [Changelist]}
     * @param zips [{"name", "content": base64 of a zip}]
     */
    void addFiles(JsonObject user, JsonObject request, JsonArray zips) {
        if (request == null || !Reviews.present(request, "reviewId")) {
            refuse("The request names no review (\"reviewId\")");
        }
        Map<String, byte[]> entries = new HashMap<>();
        for (JsonElement z : zips == null ? new JsonArray() : zips) {
            if (!z.isJsonObject()) {
                refuse("A zip is not an object {\"name\", \"content\"}");
            }
            JsonObject zip = z.getAsJsonObject();
            String name = Reviews.present(zip, "name") ? zip.get("name").getAsString() : "a zip";
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(base64(zip.get("content"), name)))) {
                int count = 0;
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry(), count++) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    in.transferTo(content);
                    entries.put(entry.getName().toLowerCase(Locale.ROOT), content.toByteArray());
                }
                if (count == 0) {
                    // ZipInputStream reads what is not a zip as one without entries.
                    refuse(name + " is not a zip, or an empty one");
                }
            } catch (IOException e) {
                refuse(name + " is not a zip: " + e.getMessage());
            }
        }
        add(user, request.get("reviewId").getAsInt(), Reviews.present(request, "changelists")
                ? request.getAsJsonArray("changelists") : null, entries);
    }

    /** A checked file of a changelist, with the contents of its versions. */
    private static final class FileUpload {
        final JsonObject file;
        final String path;
        final byte[] base;
        final byte[] version;

        FileUpload(JsonObject file, String path, byte[] base, byte[] version) {
            this.file = file;
            this.path = path;
            this.base = base;
            this.version = version;
        }
    }

    /**
     * Checks every changelist, then stores them.
     *
     * @param zipEntries the contents by md5 (lower case), or null when they come inline
     */
    private void add(JsonObject user, int reviewId, JsonArray changelists, Map<String, byte[]> zipEntries) {
        JsonObject review = reviews.find("reviews", "id", new JsonPrimitive(reviewId));
        if (review == null) {
            throw new ApiError("ReviewNotFound", "Review " + reviewId + " does not exist");
        }
        refuse(whyNotAllowedToAddChanges(review, Reviews.id(user)));
        if (changelists == null || changelists.isEmpty()) {
            refuse("No changelists given");
        }
        Set<String> commits = new HashSet<>();
        for (JsonElement m : review.getAsJsonArray("materials")) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("changelists")) {
                if (c.getAsJsonObject().has("scmId")) {
                    commits.add(m.getAsJsonObject().get("displayName").getAsString() + "\n"
                            + c.getAsJsonObject().get("scmId").getAsString());
                }
            }
        }
        List<JsonObject> checked = new ArrayList<>();
        List<List<FileUpload>> files = new ArrayList<>();
        for (JsonElement c : changelists) {
            if (!c.isJsonObject()) {
                refuse("A changelist is not an object");
            }
            JsonObject changelist = c.getAsJsonObject();
            if (!Reviews.present(changelist, "scm")) {
                refuse("A changelist needs its \"scm\"");
            }
            String connection = connection(changelist);
            if (Reviews.present(changelist, "id") && !commits.add(connection + "\n" + changelist.get("id").getAsString())) {
                refuse("Review #" + reviewId + " holds " + changelist.get("id").getAsString() + " of " + connection + " already");
            }
            checked.add(changelist);
            files.add(check(changelist, zipEntries));
        }
        for (int i = 0; i < checked.size(); i++) {
            store(review, checked.get(i), files.get(i));
        }
    }

    /** @return the changelist's files with their contents, if all of them are well-formed */
    private static List<FileUpload> check(JsonObject changelist, Map<String, byte[]> zipEntries) {
        if (!Reviews.present(changelist, "files") || !changelist.get("files").isJsonArray()
                || changelist.getAsJsonArray("files").isEmpty()) {
            refuse("A changelist needs \"files\"");
        }
        List<FileUpload> uploads = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        for (JsonElement f : changelist.getAsJsonArray("files")) {
            if (!f.isJsonObject()) {
                refuse("A file of a changelist is not an object");
            }
            JsonObject file = f.getAsJsonObject();
            String path = Reviews.present(file, "path") ? file.get("path").getAsString().trim() : "";
            if (path.isEmpty()) {
                refuse("A file needs its \"path\"");
            }
            if (!paths.add(path)) {
                refuse(path + " is listed twice in one changelist");
            }
            String changeType = Reviews.present(file, "changeType") ? file.get("changeType").getAsString() : "";
            if (!CHANGE_TYPES.contains(changeType)) {
                refuse(path + ": not a change type: \"" + changeType + "\"");
            }
            boolean deleted = changeType.equals("DELETED");
            if (deleted == Reviews.present(file, "version")) {
                refuse(path + (deleted ? ": a deleted file has no version after the change"
                        : ": the file's version after the change is missing"));
            }
            uploads.add(new FileUpload(file, path, content(file, "base", path, zipEntries),
                    content(file, "version", path, zipEntries)));
        }
        return uploads;
    }

    /** @return the content of the file's version ("base" or "version"), checked against its md5; null if there is none */
    private static byte[] content(JsonObject file, String which, String path, Map<String, byte[]> zipEntries) {
        if (!Reviews.present(file, which)) {
            return null;
        }
        if (!file.get(which).isJsonObject()) {
            refuse(path + ": the " + which + " is not an object");
        }
        JsonObject version = file.getAsJsonObject(which);
        String md5 = Reviews.present(version, "md5") ? version.get("md5").getAsString() : "";
        if (!MD5.matcher(md5).matches()) {
            refuse(path + ": the " + which + " needs the \"md5\" of its content (32 hex digits)");
        }
        byte[] content;
        if (Reviews.present(version, "content")) {
            content = base64(version.get("content"), path);
        } else if (zipEntries != null) {
            content = zipEntries.get(md5.toLowerCase(Locale.ROOT));
            if (content == null) {
                refuse(path + ": the zips have no entry " + md5);
            }
        } else {
            refuse(path + ": the " + which + " needs its \"content\"");
            return null;
        }
        if (!Materials.md5(content).equalsIgnoreCase(md5)) {
            refuse(path + ": the content of the " + which + " does not match its md5 " + md5);
        }
        return content;
    }

    private static byte[] base64(JsonElement content, String what) {
        try {
            return Base64.getDecoder().decode(content == null || content.isJsonNull() ? "" : content.getAsString());
        } catch (IllegalArgumentException e) {
            throw new ApiError("InvalidInput", "The content of " + what + " is not base64: " + e.getMessage());
        }
    }

    /** @return the display name of the changelist's repository */
    private static String connection(JsonObject changelist) {
        if (Reviews.present(changelist, "scmConnection")) {
            return changelist.get("scmConnection").getAsString();
        }
        return changelist.get("scm").getAsString().equals("none") ? "Uploaded files" : changelist.get("scm").getAsString();
    }

    /**
     * Puts the changelist into the review's materials: each file a new version of its content (one
     * without content if deleted), after a version of its base content unless that is the
     * file's latest content in the review already.
     */
    private void store(JsonObject review, JsonObject upload, List<FileUpload> files) {
        JsonObject scmMaterials = materials.scmMaterials(review, connection(upload));
        String scm = upload.get("scm").getAsString();
        String comment = Reviews.present(upload, "comment") ? upload.get("comment").getAsString() : null;
        String name = Reviews.present(upload, "id") ? upload.get("id").getAsString()
                : scm.equals("none") ? "Uploaded files" : comment != null ? comment : "Local changes";
        Set<String> names = new HashSet<>();
        for (JsonElement c : scmMaterials.getAsJsonArray("changelists")) {
            names.add(c.getAsJsonObject().get("name").getAsString());
        }
        String unique = name;
        for (int n = 2; names.contains(unique); n++) {
            unique = name + " (" + n + ")";
        }

        JsonObject changelist = new JsonObject();
        changelist.addProperty("name", unique);
        changelist.addProperty("description", comment);
        changelist.addProperty("date", Reviews.present(upload, "date") ? upload.get("date").getAsString() : Reviews.now());
        changelist.add("files", new JsonArray());
        changelist.addProperty("changelistId", materials.nextChangelistId());
        changelist.addProperty("scm", scm);
        if (Reviews.present(upload, "id")) {
            changelist.add("scmId", upload.get("id"));
        }
        changelist.add("author", member(upload, "author"));
        changelist.addProperty("comment", comment);
        changelist.add("hostGuid", member(upload, "hostGuid"));
        changelist.addProperty("postCommit", Reviews.present(upload, "postCommit") && upload.get("postCommit").getAsBoolean());
        scmMaterials.getAsJsonArray("changelists").add(changelist);

        for (FileUpload file : files) {
            Materials.Version latest = Materials.newest(review, file.path);
            JsonObject entry = new JsonObject();
            entry.addProperty("path", file.path);
            entry.add("changeType", file.file.get("changeType"));
            entry.addProperty("fileSource", "FILE");
            entry.add("versions", new JsonArray());
            entry.add("conversations", new JsonArray());
            entry.add("localPath", member(file.file, "localPath"));
            entry.addProperty("binary", Reviews.present(file.file, "binary") && file.file.get("binary").getAsBoolean());
            Integer baseVersionId = null;
            if (file.base != null) {
                String md5 = Materials.md5(file.base);
                baseVersionId = latest != null && latest.stored.has("md5") && latest.stored.get("md5").getAsString().equals(md5)
                        ? latest.id() : materials.addVersion(entry, revision(file.file, "base"), file.base).get("id").getAsInt();
            }
            entry.addProperty("baseVersionId", baseVersionId);
            JsonObject version = materials.addVersion(entry, revision(file.file, "version"), file.version);
            entry.add("versionId", version.get("id"));
            changelist.getAsJsonArray("files").add(entry);
        }
    }

    private static String revision(JsonObject file, String which) {
        JsonObject version = Reviews.present(file, which) ? file.getAsJsonObject(which) : null;
        return version != null && Reviews.present(version, "revision") ? version.get("revision").getAsString() : null;
    }

    private static void refuse(String whyNot) {
        if (whyNot != null) {
            throw new ApiError("InvalidInput", whyNot);
        }
    }
}
