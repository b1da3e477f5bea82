package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ReviewServer.ApiError;

/**
 * The reviews of the stand-in: answers the read operations of the review data and the edit
 * command, each computed for the requesting user as the wire schema describes (what the user may
 * do, what the user has read, how the user stands in each conversation). Its rules and lookups
 * serve the other commands too ({@link ReviewCommands}, {@link ChecklistsAndLinks}), which check
 * the same rules the summary reports.
 *
 * The data file holds the reviews in a simple stored form (users, templates, groups, remote
 * systems and checklists referred to by id); this class turns that into the wire form.
 */
class Reviews {
    /** Seconds between the client's refreshes of an open review. */
    static final int REFRESH_INTERVAL = 5;

    private static final List<String> OPEN_PHASES = Arrays.asList("PLANNING", "INSPECTING", "REWORK");
    private static final List<String> TERMINAL_PHASES = Arrays.asList("COMPLETED", "CANCELLED", "REJECTED");
    private static final Map<String, String> THREAD_STATE_OF_DEFECT = Map.of(
            "OPEN", "DEFECT_OPEN", "FIXED", "DEFECT_FIXED", "REJECT", "DEFECT_REJECT", "EXTERNAL", "DEFECT_EXTERNALIZED");

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private final JsonObject data;

    Reviews(JsonObject data) {
        this.data = data;
    }

    // ---- operations ----

    JsonObject globals(JsonObject user) {
        JsonObject stored = data.getAsJsonObject("globals");
        JsonObject globals = new JsonObject();
        globals.add("self", userRef(id(user)));
        for (String name : new String[] { "defectLabelSingular", "defectsLabelPlural", "groupLabelSingular",
                "createBugUrlTemplate", "eSigsEnabled", "showGroupSelect" }) {
            globals.add(name, stored.get(name));
        }
        return globals;
    }

    /**
     * @param consolidationMethods by ScmMaterials id, the methods the client asks for instead of the
     *            materials' defaults; null if none
     */
    JsonObject summary(JsonObject user, int reviewId, JsonObject consolidationMethods) {
        JsonObject review = review(user, reviewId);
        int userId = id(user);
        String phase = review.get("phase").getAsString();
        JsonObject template = template(review);

        JsonObject summary = new JsonObject();
        summary.addProperty("id", reviewId);
        summary.addProperty("reviewId", reviewId);
        summary.addProperty("name", "Review #" + reviewId + ": " + review.get("title").getAsString());
        summary.addProperty("refreshInterval", REFRESH_INTERVAL);
        summary.add("generalInfo", generalInfo(review, userId));

        JsonObject movingOn = new JsonObject();
        movingOn.addProperty("phase", phase);
        movingOn.addProperty("authorRoleName", authorRoleName(template));
        summary.add("movingOn", movingOn);

        JsonArray participants = new JsonArray();
        for (JsonElement p : review.getAsJsonArray("participants")) {
            participants.add(participant(review, p.getAsJsonObject(), userId));
        }
        summary.add("participants", participants);

        JsonArray materials = new JsonArray();
        JsonArray defectLog = new JsonArray();
        for (JsonElement d : array(review.getAsJsonObject("conversation"), "defects")) {
            defectLog.add(defectLogEntry(review, d.getAsJsonObject(), userId, null, null, null));
        }
        for (JsonElement m : review.getAsJsonArray("materials")) {
            materials.add(scmMaterials(review, m.getAsJsonObject(), userId, defectLog, consolidationMethods));
        }
        summary.add("materials", materials);
        summary.add("defectLog", defectLog);

        JsonArray remoteSystemItems = new JsonArray();
        for (JsonElement i : review.getAsJsonArray("remoteSystemItems")) {
            JsonObject stored = i.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("id", stored.get("id"));
            item.add("title", stored.get("title"));
            item.add("url", stored.get("url"));
            item.add("status", stored.get("status"));
            item.add("remoteSystem", remoteSystemInfo(find("remoteSystems", "id", stored.get("remoteSystemId"))));
            remoteSystemItems.add(item);
        }
        summary.add("remoteSystemItems", remoteSystemItems);

        JsonArray reviewChecklists = new JsonArray();
        JsonArray used = new JsonArray();
        for (JsonElement c : review.getAsJsonArray("checklists")) {
            JsonObject stored = c.getAsJsonObject();
            JsonObject checklistTemplate = find("checklists", "id", stored.get("checklistId"));
            used.add(stored.get("checklistId"));
            JsonObject checklist = new JsonObject();
            checklist.add("id", stored.get("id"));
            checklist.add("title", checklistTemplate.get("title"));
            checklist.add("checklistCustomFields", checklistTemplate.get("customFields").deepCopy());
            JsonArray items = new JsonArray();
            for (JsonElement it : stored.getAsJsonArray("items")) {
                JsonObject storedItem = it.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.add("id", storedItem.get("id"));
                item.add("name", storedItem.get("name"));
                item.add("status", storedItem.get("status"));
                item.add("user", userRef(storedItem.get("userId")));
                item.add("timestamp", storedItem.get("timestamp"));
                item.add("customFieldValues", values(storedItem));
                items.add(item);
            }
            checklist.add("checklistItems", items);
            reviewChecklists.add(checklist);
        }
        summary.add("reviewChecklists", reviewChecklists);

        // The checklists the review's template offers that the review does not have yet.
        JsonArray templateChecklists = new JsonArray();
        for (JsonElement checklistId : template.getAsJsonArray("checklistIds")) {
            if (!used.contains(checklistId)) {
                JsonObject checklist = new JsonObject();
                checklist.add("id", checklistId);
                checklist.add("title", find("checklists", "id", checklistId).get("title"));
                templateChecklists.add(checklist);
            }
        }
        summary.add("templateChecklists", templateChecklists);

        summary.add("overallConversation", conversation(review, review.getAsJsonObject("conversation"), userId));
        summary.add("defectCustomFields", data.get("defectCustomFields").deepCopy());
        String whyNotComment = whyNotAllowedToContribute(review, userId);
        summary.addProperty("allowsNewConversations", whyNotComment == null);
        summary.addProperty("whyNotAllowedToCreateComment", whyNotComment);
        summary.addProperty("whyNotAllowedToCreateDefect", whyNotComment);
        return summary;
    }

    /** @return the active templates */
    JsonArray templates() {
        JsonArray templates = new JsonArray();
        for (JsonElement t : data.getAsJsonArray("templates")) {
            if (t.getAsJsonObject().get("active").getAsBoolean()) {
                templates.add(templateInfo(t.getAsJsonObject()));
            }
        }
        return templates;
    }

    /** @return the groups the review may be associated with: all of them */
    JsonArray groups(JsonObject user, int reviewId) {
        review(user, reviewId);
        JsonArray groups = new JsonArray();
        for (JsonElement g : data.getAsJsonArray("groups")) {
            groups.add(groupInfo(g.getAsJsonObject()));
        }
        return groups;
    }

    JsonArray remoteSystems() {
        JsonArray remoteSystems = new JsonArray();
        for (JsonElement r : data.getAsJsonArray("remoteSystems")) {
            remoteSystems.add(remoteSystemInfo(r.getAsJsonObject()));
        }
        return remoteSystems;
    }

    /**
     * Applies the members of the changes that are present, after checking all of them, so a
     * refused edit changes nothing.
     */
    void edit(JsonObject user, int reviewId, JsonObject changes) {
        JsonObject review = review(user, reviewId);
        int userId = id(user);
        String whyNot = whyNotAllowedToModifyGeneralInfo(review, userId);
        // Participants' custom field values alone have a rule of their own (whyNotAllowedToModifyValue).
        boolean generalInfo = changes.keySet().stream().anyMatch(name -> !name.equals("participantCustomFieldValues"));
        if (whyNot != null && (generalInfo || isTerminal(review))) {
            throw new ApiError("InvalidInput", whyNot);
        }

        String title = null;
        if (present(changes, "title")) {
            title = changes.get("title").getAsString().trim();
            if (title.isEmpty()) {
                throw new ApiError("InvalidInput", "The title can not be blank");
            }
        }
        JsonObject template = template(review);
        if (present(changes, "templateName")) {
            String name = changes.get("templateName").getAsString();
            template = null;
            for (JsonElement t : data.getAsJsonArray("templates")) {
                JsonObject candidate = t.getAsJsonObject();
                if (candidate.get("name").getAsString().equals(name) && candidate.get("active").getAsBoolean()) {
                    template = candidate;
                }
            }
            if (template == null) {
                throw new ApiError("InvalidInput", "There is no active review template named \"" + name + "\"");
            }
        }
        if (present(changes, "groupGuid") && find("groups", "guid", changes.get("groupGuid")) == null) {
            throw new ApiError("InvalidInput", "There is no group " + changes.get("groupGuid").getAsString());
        }
        if (present(changes, "customFieldValues")) {
            for (String field : changes.getAsJsonObject("customFieldValues").keySet()) {
                requireField(template.getAsJsonArray("reviewCustomFields"), field, "review");
            }
        }
        JsonArray participantValues = present(changes, "participantCustomFieldValues")
                ? changes.getAsJsonArray("participantCustomFieldValues") : new JsonArray();
        for (JsonElement v : participantValues) {
            JsonObject value = v.getAsJsonObject();
            JsonObject participant = requireParticipant(review, value.get("login").getAsString());
            JsonObject field = requireField(template.getAsJsonArray("participantCustomFields"), value.get("title").getAsString(),
                    "participant");
            String whyNotValue = whyNotAllowedToModifyValue(review, template, field, participant, userId);
            if (whyNotValue != null) {
                throw new ApiError("InvalidInput", whyNotValue);
            }
        }
        JsonArray checklistValues = present(changes, "checklistItemCustomFieldValues")
                ? changes.getAsJsonArray("checklistItemCustomFieldValues") : new JsonArray();
        for (JsonElement v : checklistValues) {
            JsonObject value = v.getAsJsonObject();
            JsonObject checklist = checklistOfItem(review, value.get("checklistItemId").getAsInt());
            requireField(find("checklists", "id", checklist.get("checklistId")).getAsJsonArray("customFields"),
                    value.get("title").getAsString(), "checklist");
        }

        if (title != null) {
            review.addProperty("title", title);
        }
        review.add("templateId", template.get("id"));
        if (changes.has("groupGuid")) {
            // An explicit null takes the review out of its group.
            review.add("groupGuid", changes.get("groupGuid"));
        }
        if (present(changes, "customFieldValues")) {
            JsonObject fields = changes.getAsJsonObject("customFieldValues");
            for (String field : fields.keySet()) {
                setValues(review, field, fields.getAsJsonArray(field));
            }
        }
        for (JsonElement v : participantValues) {
            JsonObject value = v.getAsJsonObject();
            setValues(requireParticipant(review, value.get("login").getAsString()), value.get("title").getAsString(),
                    value.getAsJsonArray("values"));
        }
        for (JsonElement v : checklistValues) {
            JsonObject value = v.getAsJsonObject();
            int itemId = value.get("checklistItemId").getAsInt();
            for (JsonElement item : checklistOfItem(review, itemId).getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("id").getAsInt() == itemId) {
                    setValues(item.getAsJsonObject(), value.get("title").getAsString(), value.getAsJsonArray("values"));
                }
            }
        }
    }

    // ---- wire form ----

    private JsonObject generalInfo(JsonObject review, int userId) {
        JsonObject info = new JsonObject();
        info.add("title", review.get("title"));
        info.add("creationDate", review.get("creationDate"));
        info.add("completionDate", review.get("completionDate"));
        info.add("group", group(review.get("groupGuid")));
        info.add("reviewTemplate", templateInfo(template(review)));
        info.addProperty("reviewAccess", reviewAccess(review));
        info.add("customFieldValues", values(review));
        String whyNotModify = whyNotAllowedToModifyGeneralInfo(review, userId);
        info.addProperty("whyNotAllowedToModify", whyNotModify);
        info.addProperty("whyNotAllowedToModifyGeneralInfo", whyNotModify);
        info.addProperty("whyNotAllowedToModifyParticipants", whyNotAllowedToModifyParticipants(review, userId));
        info.addProperty("whyNotAllowedToAddReviewPoolParticipant", whyNotAllowedToAddReviewPoolParticipant(review, userId));
        info.addProperty("whyNotAllowedToCancel", whyNotAllowedToCancel(review, userId));
        info.addProperty("whyNotAllowedToReject", whyNotAllowedToReject(review, userId));
        info.addProperty("whyNotAllowedToReopen", whyNotAllowedToReopen(review, userId));
        return info;
    }

    private JsonObject participant(JsonObject review, JsonObject stored, int userId) {
        JsonObject participant = new JsonObject();
        participant.add("user", userRef(stored.get("userId")));
        participant.addProperty("role", roleSystemName(review, stored.get("role").getAsString()));
        participant.add("poolGroup", group(stored.get("poolGroup")));
        participant.add("state", stored.get("state"));
        participant.add("signatureStatus", stored.has("signatureStatus") ? stored.get("signatureStatus") : new JsonPrimitive("UNSIGNED"));
        participant.addProperty("whyNotAllowedToPoke", whyNotAllowedToPoke(review, stored, userId));
        participant.add("customFieldValues", values(stored));
        return participant;
    }

    private JsonObject scmMaterials(JsonObject review, JsonObject stored, int userId, JsonArray defectLog,
            JsonObject consolidationMethods) {
        JsonObject materials = new JsonObject();
        materials.add("id", stored.get("id"));
        materials.add("displayName", stored.get("displayName"));
        materials.add("defaultConsolidationMethod", stored.get("defaultConsolidationMethod"));
        JsonElement method = consolidationMethods != null && consolidationMethods.has(stored.get("id").getAsString())
                ? consolidationMethods.get(stored.get("id").getAsString()) : stored.get("defaultConsolidationMethod");
        JsonArray storedChangelists = stored.getAsJsonArray("changelists");
        if (method.getAsString().equals("CONSOLIDATED") && !storedChangelists.isEmpty()) {
            storedChangelists = combined(storedChangelists);
        }
        JsonArray changelists = new JsonArray();
        for (JsonElement c : storedChangelists) {
            JsonObject storedChangelist = c.getAsJsonObject();
            JsonObject changelist = new JsonObject();
            changelist.add("name", storedChangelist.get("name"));
            changelist.add("description", storedChangelist.get("description"));
            changelist.add("date", storedChangelist.get("date"));
            JsonArray files = new JsonArray();
            for (JsonElement f : storedChangelist.getAsJsonArray("files")) {
                JsonObject storedFile = f.getAsJsonObject();
                JsonObject file = new JsonObject();
                file.add("path", storedFile.get("path"));
                file.add("changeType", storedFile.get("changeType"));
                file.add("fileSource", storedFile.get("fileSource"));
                file.add("versionId", storedFile.get("versionId"));
                JsonArray conversations = new JsonArray();
                for (JsonElement cv : storedFile.getAsJsonArray("conversations")) {
                    JsonObject storedConversation = cv.getAsJsonObject();
                    JsonObject conversation = new JsonObject();
                    conversation.add("locator", storedConversation.get("locator").deepCopy());
                    conversation.addProperty("unread", !isRead(storedConversation, userId));
                    JsonObject states = new JsonObject();
                    for (JsonElement p : review.getAsJsonArray("participants")) {
                        JsonElement participantId = p.getAsJsonObject().get("userId");
                        if (participantId != null && !participantId.isJsonNull()) {
                            states.addProperty(participantId.getAsString(), threadState(storedConversation, participantId.getAsInt()));
                        }
                    }
                    conversation.add("states", states);
                    conversations.add(conversation);
                    for (JsonElement d : array(storedConversation, "defects")) {
                        defectLog.add(defectLogEntry(review, d.getAsJsonObject(), userId, storedFile.get("path"),
                                storedConversation.get("locator"),
                                new JsonPrimitive(Materials.versionIdOf(storedConversation, storedFile))));
                    }
                }
                file.add("conversations", conversations);
                files.add(file);
            }
            changelist.add("files", files);
            changelists.add(changelist);
        }
        materials.add("changelists", changelists);
        return materials;
    }

    /**
     * The changelists combined into one, as the CONSOLIDATED method shows them: it bears their
     * names, their descriptions and the latest one's date, and has every path once, with its latest
     * change and the conversations of all its changes (each with the version it was started on).
     */
    private static JsonArray combined(JsonArray storedChangelists) {
        List<String> names = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        Map<String, JsonObject> files = new LinkedHashMap<>();
        for (JsonElement c : storedChangelists) {
            JsonObject storedChangelist = c.getAsJsonObject();
            names.add(storedChangelist.get("name").getAsString());
            if (present(storedChangelist, "description")) {
                descriptions.add(storedChangelist.get("description").getAsString());
            }
            for (JsonElement f : storedChangelist.getAsJsonArray("files")) {
                JsonObject storedFile = f.getAsJsonObject();
                String path = storedFile.get("path").getAsString();
                JsonArray conversations = files.containsKey(path) ? files.get(path).getAsJsonArray("conversations") : new JsonArray();
                for (JsonElement cv : storedFile.getAsJsonArray("conversations")) {
                    JsonObject conversation = cv.getAsJsonObject().deepCopy();
                    conversation.addProperty("versionId", Materials.versionIdOf(conversation, storedFile));
                    conversations.add(conversation);
                }
                JsonObject file = new JsonObject();
                for (String member : new String[] { "path", "changeType", "fileSource", "versionId" }) {
                    file.add(member, storedFile.get(member));
                }
                file.add("conversations", conversations);
                files.put(path, file);
            }
        }
        JsonObject combined = new JsonObject();
        combined.addProperty("name", String.join(", ", names));
        combined.addProperty("description", descriptions.isEmpty() ? null : String.join("\n\n", descriptions));
        combined.add("date", storedChangelists.get(storedChangelists.size() - 1).getAsJsonObject().get("date"));
        combined.add("files", new JsonArray());
        files.values().forEach(combined.getAsJsonArray("files")::add);
        JsonArray changelists = new JsonArray();
        changelists.add(combined);
        return changelists;
    }

    private JsonObject defectLogEntry(JsonObject review, JsonObject defect, int userId, JsonElement filePath,
            JsonElement locator, JsonElement fileVersionId) {
        JsonObject entry = new JsonObject();
        entry.add("defect", defect(review, defect, userId));
        entry.add("filePath", filePath == null ? JsonNull.INSTANCE : filePath);
        if (locator == null) {
            JsonObject overall = new JsonObject();
            overall.addProperty("type", "OVERALL");
            entry.add("locator", overall);
        } else {
            entry.add("locator", locator.deepCopy());
        }
        entry.add("fileVersionId", fileVersionId == null ? JsonNull.INSTANCE : fileVersionId);
        return entry;
    }

    JsonObject conversation(JsonObject review, JsonObject stored, int userId) {
        JsonObject conversation = new JsonObject();
        JsonArray comments = new JsonArray();
        for (JsonElement c : array(stored, "comments")) {
            JsonObject storedComment = c.getAsJsonObject();
            JsonObject comment = new JsonObject();
            comment.add("id", storedComment.get("id"));
            comment.add("creator", userRef(storedComment.get("creatorId")));
            comment.add("text", storedComment.get("text"));
            comment.addProperty("read", isRead(storedComment, userId));
            comment.add("publishState", storedComment.get("publishState"));
            comment.addProperty("whyNotAllowedToRedact", whyNotAllowedToRedact(storedComment, userId));
            comments.add(comment);
        }
        conversation.add("comments", comments);
        JsonArray defects = new JsonArray();
        for (JsonElement d : array(stored, "defects")) {
            defects.add(defect(review, d.getAsJsonObject(), userId));
        }
        conversation.add("defects", defects);
        conversation.addProperty("read", isRead(stored, userId));
        conversation.addProperty("userThreadState", threadState(stored, userId));
        conversation.addProperty("whyNotAllowedToAccept", whyNotAllowedToContribute(review, userId));
        return conversation;
    }

    private JsonObject defect(JsonObject review, JsonObject stored, int userId) {
        JsonObject defect = new JsonObject();
        defect.add("id", stored.get("id"));
        defect.add("text", stored.get("text"));
        defect.add("state", stored.get("state"));
        defect.add("externalName", stored.get("externalName"));
        defect.add("assignee", userRef(stored.get("assigneeId")));
        defect.add("creationDate", stored.get("creationDate"));
        defect.add("creator", userRef(stored.get("creatorId")));
        defect.add("customFieldValues", values(stored));
        String whyNot = whyNotAllowedToChangeDefect(review, stored, userId);
        defect.addProperty("whyNotAllowedToModify", whyNot);
        defect.addProperty("whyNotAllowedToDelete", whyNot);
        defect.addProperty("whyNotAllowedToFix", whyNot);
        defect.addProperty("whyNotAllowedToReject", whyNot);
        return defect;
    }

    /** A group as the review data shows one: without its description and members. */
    static JsonObject groupInfo(JsonObject group) {
        JsonObject info = new JsonObject();
        info.add("guid", group.get("guid"));
        info.add("title", group.get("title"));
        info.add("reviewPool", group.get("reviewPool"));
        return info;
    }

    /** A remote system as the client sees it: without the pattern of its items' urls. */
    static JsonObject remoteSystemInfo(JsonObject remoteSystem) {
        JsonObject info = new JsonObject();
        info.add("id", remoteSystem.get("id"));
        info.add("title", remoteSystem.get("title"));
        return info;
    }

    /** A template as the client sees it: without the ids of the checklists it offers. */
    private static JsonObject templateInfo(JsonObject template) {
        JsonObject info = template.deepCopy();
        info.remove("checklistIds");
        return info;
    }

    // ---- rules, for the requesting user ----

    String whyNotAllowedToModifyGeneralInfo(JsonObject review, int userId) {
        return whyNotAllowedToChange(review, userId, "change the review");
    }

    String whyNotAllowedToModifyParticipants(JsonObject review, int userId) {
        return whyNotAllowedToChange(review, userId, "change the participants");
    }

    String whyNotAllowedToAddReviewPoolParticipant(JsonObject review, int userId) {
        return whyNotAllowedToChange(review, userId, "add review pool participants");
    }

    /**
     * The rule of the general info, the participants, the review pool, the checklists and the
     * remote system links: author or moderator, review not ended.
     */
    String whyNotAllowedToChange(JsonObject review, int userId, String what) {
        if (isTerminal(review)) {
            return "The review is " + phaseText(review);
        }
        if (!isAuthorOrModerator(review, userId)) {
            return "Only the author or the moderator may " + what;
        }
        return null;
    }

    /**
     * The rule of a participant's custom field value, as the client states it (IRole.isAllowToModify
     * of the field's modify role): a field without a modify role may be changed by anyone; else by
     * the participant himself, or by a participant whose role the modify role's "modifiableBy" names.
     */
    String whyNotAllowedToModifyValue(JsonObject review, JsonObject template, JsonObject field, JsonObject participant,
            int userId) {
        JsonElement modifyRole = field.get("modifyRole");
        if (modifyRole == null || modifyRole.isJsonNull() || participant.get("userId").getAsInt() == userId) {
            return null;
        }
        JsonArray modifiableBy = new JsonArray();
        for (JsonElement r : template.getAsJsonArray("roles")) {
            if (r.getAsJsonObject().get("systemName").equals(modifyRole)) {
                modifiableBy = r.getAsJsonObject().getAsJsonArray("modifiableBy");
            }
        }
        String role = roleOf(review, userId);
        if (role != null && modifiableBy.contains(new JsonPrimitive(roleSystemName(review, role)))) {
            return null;
        }
        String name = userRef(participant.get("userId")).getAsJsonObject().get("displayName").getAsString();
        StringBuilder who = new StringBuilder(name);
        for (JsonElement systemName : modifiableBy) {
            who.append(" or the ").append(systemName.getAsString());
        }
        return "Only " + who + " may change " + name + "'s \"" + field.get("title").getAsString() + "\"";
    }

    String whyNotAllowedToCancel(JsonObject review, int userId) {
        if (!OPEN_PHASES.contains(phase(review))) {
            return "The review is " + phaseText(review);
        }
        if (!isAuthorOrModerator(review, userId)) {
            return "Only the author or the moderator may cancel the review";
        }
        return null;
    }

    String whyNotAllowedToReject(JsonObject review, int userId) {
        if (!phase(review).equals("INSPECTING") && !phase(review).equals("REWORK")) {
            return "Only a review in inspection or rework can be rejected";
        }
        boolean hasModerator = false;
        for (JsonElement p : review.getAsJsonArray("participants")) {
            hasModerator |= p.getAsJsonObject().get("role").getAsString().equals("Moderator");
        }
        String role = roleOf(review, userId);
        if (hasModerator ? !"Moderator".equals(role) : !"Author".equals(role)) {
            return hasModerator ? "Only the moderator may reject the review" : "Only the author may reject the review";
        }
        return null;
    }

    String whyNotAllowedToReopen(JsonObject review, int userId) {
        if (!isTerminal(review)) {
            return "Only a completed, cancelled or rejected review can be reopened";
        }
        if (!isAuthorOrModerator(review, userId)) {
            return "Only the author or the moderator may reopen the review";
        }
        return null;
    }

    String whyNotAllowedToPoke(JsonObject review, JsonObject poked, int userId) {
        if (roleOf(review, userId) == null) {
            return "Only participants may poke";
        }
        JsonElement pokedId = poked.get("userId");
        if (pokedId != null && !pokedId.isJsonNull() && pokedId.getAsInt() == userId) {
            return "You can not poke yourself";
        }
        String state = poked.get("state").getAsString();
        if (!state.equals("ACTIVE") && !state.startsWith("WAITING_FOR")) {
            return "Only a participant who is waiting or working on the review can be poked";
        }
        return null;
    }

    /** The rule of new comments, new defects and accepting: participants, review not ended. */
    String whyNotAllowedToContribute(JsonObject review, int userId) {
        if (roleOf(review, userId) == null) {
            return "You are not a participant of this review";
        }
        if (isTerminal(review)) {
            return "The review is " + phaseText(review);
        }
        return null;
    }

    static String whyNotAllowedToRedact(JsonObject comment, int userId) {
        if (comment.get("creatorId").getAsInt() != userId) {
            return "Only the creator of a comment may redact it";
        }
        if (comment.get("publishState").getAsString().equals("REDACTED")) {
            return "The comment is already redacted";
        }
        return null;
    }

    String whyNotAllowedToChangeDefect(JsonObject review, JsonObject defect, int userId) {
        if (isTerminal(review)) {
            return "The review is " + phaseText(review);
        }
        if (defect.get("creatorId").getAsInt() != userId && !isAuthorOrModerator(review, userId)) {
            return "Only the creator of the defect, the author or the moderator may change it";
        }
        return null;
    }

    /** Comments: read by their creator and by the users in "readBy"; conversations: all their comments read. */
    static boolean isRead(JsonObject commentOrConversation, int userId) {
        if (commentOrConversation.has("comments")) {
            for (JsonElement c : commentOrConversation.getAsJsonArray("comments")) {
                if (!isRead(c.getAsJsonObject(), userId)) {
                    return false;
                }
            }
            return true;
        }
        return commentOrConversation.get("creatorId").getAsInt() == userId
                || commentOrConversation.getAsJsonArray("readBy").contains(new JsonPrimitive(userId));
    }

    /**
     * How the user stands in a conversation: the state of his defects (an open one first), else
     * accepted, else chatting if he commented, else no comment.
     */
    static String threadState(JsonObject conversation, int userId) {
        for (String defectState : new String[] { "OPEN", "EXTERNAL", "REJECT", "FIXED" }) {
            for (JsonElement d : array(conversation, "defects")) {
                JsonObject defect = d.getAsJsonObject();
                if (defect.get("creatorId").getAsInt() == userId && defect.get("state").getAsString().equals(defectState)) {
                    return THREAD_STATE_OF_DEFECT.get(defectState);
                }
            }
        }
        if (array(conversation, "acceptedBy").contains(new JsonPrimitive(userId))) {
            return "ACCEPTED";
        }
        for (JsonElement c : array(conversation, "comments")) {
            if (c.getAsJsonObject().get("creatorId").getAsInt() == userId) {
                return "CHATTING";
            }
        }
        return "NO_COMMENT";
    }

    // ---- lookups ----

    /** @return the stored review, if it exists and the user may see it */
    JsonObject review(JsonObject user, int reviewId) {
        JsonObject review = find("reviews", "id", new JsonPrimitive(reviewId));
        if (review == null) {
            throw new ApiError("ReviewNotFound", "Review " + reviewId + " does not exist");
        }
        if (!maySee(review, id(user))) {
            throw new ApiError("NotAllowedToAccessReview", "You are not a participant of Review #" + reviewId);
        }
        return review;
    }

    /** @return whether the user may see the review: anyone may, unless its access is for its participants only */
    boolean maySee(JsonObject review, int userId) {
        return !reviewAccess(review).equals("PARTICIPANTS") || roleOf(review, userId) != null;
    }

    /** The access of a review: its template's restriction if the template overrides the system's. */
    String reviewAccess(JsonObject review) {
        JsonObject template = template(review);
        return template.get("overrideGlobalReviewAccessRestriction").getAsBoolean()
                ? template.get("reviewAccessRestriction").getAsString()
                : data.getAsJsonObject("globals").get("reviewAccess").getAsString();
    }

    JsonObject template(JsonObject review) {
        return find("templates", "id", review.get("templateId"));
    }

    static String authorRoleName(JsonObject template) {
        for (JsonElement r : template.getAsJsonArray("roles")) {
            if (r.getAsJsonObject().get("author").getAsBoolean()) {
                return r.getAsJsonObject().get("name").getAsString();
            }
        }
        return "Author";
    }

    /** The systemName of the review template's role with that name (participants store the name). */
    String roleSystemName(JsonObject review, String roleName) {
        for (JsonElement r : template(review).getAsJsonArray("roles")) {
            if (r.getAsJsonObject().get("name").getAsString().equals(roleName)) {
                return r.getAsJsonObject().get("systemName").getAsString();
            }
        }
        return roleName.toLowerCase();
    }

    /** @return the name of the user's role in the review, or null if the user does not take part */
    static String roleOf(JsonObject review, int userId) {
        for (JsonElement p : review.getAsJsonArray("participants")) {
            JsonElement participantId = p.getAsJsonObject().get("userId");
            if (participantId != null && !participantId.isJsonNull() && participantId.getAsInt() == userId) {
                return p.getAsJsonObject().get("role").getAsString();
            }
        }
        return null;
    }

    static boolean isAuthorOrModerator(JsonObject review, int userId) {
        String role = roleOf(review, userId);
        return "Author".equals(role) || "Moderator".equals(role);
    }

    static String phase(JsonObject review) {
        return review.get("phase").getAsString();
    }

    static boolean isTerminal(JsonObject review) {
        return TERMINAL_PHASES.contains(phase(review));
    }

    static String phaseText(JsonObject review) {
        return phase(review).toLowerCase();
    }

    JsonObject requireParticipant(JsonObject review, String login) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("login").getAsString().equals(login)) {
                int userId = id(u.getAsJsonObject());
                for (JsonElement p : review.getAsJsonArray("participants")) {
                    JsonElement participantId = p.getAsJsonObject().get("userId");
                    if (participantId != null && !participantId.isJsonNull() && participantId.getAsInt() == userId) {
                        return p.getAsJsonObject();
                    }
                }
            }
        }
        throw new ApiError("InvalidInput", login + " is not a participant of Review #" + review.get("id").getAsInt());
    }

    static JsonObject checklistOfItem(JsonObject review, int itemId) {
        for (JsonElement c : review.getAsJsonArray("checklists")) {
            for (JsonElement item : c.getAsJsonObject().getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("id").getAsInt() == itemId) {
                    return c.getAsJsonObject();
                }
            }
        }
        throw new ApiError("InvalidInput", "Review #" + review.get("id").getAsInt() + " has no checklist item " + itemId);
    }

    static JsonObject requireField(JsonArray fields, String title, String kind) {
        for (JsonElement f : fields) {
            if (f.getAsJsonObject().get("title").getAsString().equals(title)) {
                return f.getAsJsonObject();
            }
        }
        throw new ApiError("InvalidInput", "There is no " + kind + " custom field \"" + title + "\"");
    }

    /** Sets a custom field's values on a stored target; no values clear the field. */
    static void setValues(JsonObject target, String title, JsonArray values) {
        if (!target.has("customFieldValues")) {
            target.add("customFieldValues", new JsonObject());
        }
        if (values == null || values.isEmpty()) {
            target.getAsJsonObject("customFieldValues").remove(title);
        } else {
            target.getAsJsonObject("customFieldValues").add(title, values.deepCopy());
        }
    }

    static JsonObject values(JsonObject target) {
        return target.has("customFieldValues") ? target.getAsJsonObject("customFieldValues").deepCopy() : new JsonObject();
    }

    JsonElement group(JsonElement guid) {
        JsonObject group = guid == null || guid.isJsonNull() ? null : find("groups", "guid", guid);
        return group == null ? JsonNull.INSTANCE : groupInfo(group);
    }

    /** A user as the review data shows one: id, name and initials. */
    JsonElement userRef(JsonElement userId) {
        return userId == null || userId.isJsonNull() ? JsonNull.INSTANCE : userRef(userId.getAsInt());
    }

    JsonObject userRef(int userId) {
        JsonObject user = find("users", "id", new JsonPrimitive(userId));
        JsonObject ref = new JsonObject();
        ref.addProperty("id", userId);
        ref.add("displayName", user.get("displayName"));
        ref.add("initials", user.get("initials"));
        return ref;
    }

    JsonObject find(String list, String key, JsonElement value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonArray array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    static boolean present(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull();
    }

    static int id(JsonObject user) {
        return user.get("id").getAsInt();
    }

    /** @return the current time in the wire format's form, e.g. "2026-12-01T09:30:00+0000" */
    static String now() {
        return DATE_FORMAT.format(ZonedDateTime.now(ZoneOffset.UTC));
    }
}
