package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.ReviewServer.ApiError;

/**
 * The review commands of the stand-in ("commandsApi.<op>", but for editReview, which
 * {@link Reviews} answers): each changes the stored review for real, so that the next summary and
 * the action items show the change. Each first checks the rule that the summary reports to the
 * requesting user as a "whyNotAllowedTo..." reason, and refuses with code "InvalidInput" and
 * exactly that reason when the rule says no; the other refusals are "InvalidInput" too.
 *
 * A conversation is named as the wire schema says: {"conversationId": id of its first comment},
 * else {"versionId", "locator"} for a file's (made by the first comment or defect there), else the
 * review's own conversation. A defect is named by its id, looked up over all reviews when the
 * review id is null.
 */
class ReviewCommands {
    /** The members of each type of locator, besides "type". */
    private static final Map<String, String[]> LOCATOR_MEMBERS = Map.of(
            "OVERALL", new String[0], "LINE", new String[] { "lineNumber" },
            "COORDINATE", new String[] { "page", "x", "y", "size" }, "LABEL", new String[] { "label" });

    private final JsonObject data;
    private final Reviews reviews;

    ReviewCommands(JsonObject data, Reviews reviews) {
        this.data = data;
        this.reviews = reviews;
    }

    // ---- the review's phase ----

    void cancel(JsonObject user, int reviewId) {
        JsonObject review = reviews.review(user, reviewId);
        refuse(reviews.whyNotAllowedToCancel(review, Reviews.id(user)));
        end(review, "CANCELLED");
    }

    void reject(JsonObject user, int reviewId) {
        JsonObject review = reviews.review(user, reviewId);
        refuse(reviews.whyNotAllowedToReject(review, Reviews.id(user)));
        end(review, "REJECTED");
    }

    /** Back to inspection: the participants who had finished work on it again, and its signatures are void. */
    void reopen(JsonObject user, int reviewId) {
        JsonObject review = reviews.review(user, reviewId);
        refuse(reviews.whyNotAllowedToReopen(review, Reviews.id(user)));
        review.addProperty("phase", "INSPECTING");
        review.add("completionDate", JsonNull.INSTANCE);
        for (JsonElement p : review.getAsJsonArray("participants")) {
            JsonObject participant = p.getAsJsonObject();
            if (participant.get("state").getAsString().startsWith("FINISHED")) {
                participant.addProperty("state", "ACTIVE");
            }
            participant.remove("signatureStatus");
        }
    }

    /**
     * The requesting participant finishes, by the rules the client's Moving On section states. In
     * inspection, once every participant whose role may finish has finished, the review goes to
     * rework (its author active) if a defect is open, else it is completed. In rework the author's
     * finish sends it back to inspection, the other participants active again.
     */
    void finish(JsonObject user, int reviewId) {
        JsonObject review = reviews.review(user, reviewId);
        int userId = Reviews.id(user);
        refuse(whyNotAllowedToFinish(review, userId));
        boolean openDefects = false;
        for (JsonObject conversation : conversations(review)) {
            for (JsonElement d : Reviews.array(conversation, "defects")) {
                openDefects |= d.getAsJsonObject().get("state").getAsString().equals("OPEN");
            }
        }
        boolean rework = Reviews.phase(review).equals("REWORK");
        participant(review, userId).addProperty("state", openDefects && !rework ? "FINISHED_UNTIL_FILES" : "FINISHED_UNTIL_ANY");
        boolean allFinished = true;
        for (JsonElement p : review.getAsJsonArray("participants")) {
            JsonObject participant = p.getAsJsonObject();
            if (rework && Reviews.present(participant, "userId") && participant.get("userId").getAsInt() != userId) {
                participant.addProperty("state", "ACTIVE");
            }
            allFinished &= !Reviews.present(participant, "userId")
                    || !templateRole(review, participant).get("allowedToFinishReviews").getAsBoolean()
                    || participant.get("state").getAsString().startsWith("FINISHED");
        }
        if (rework) {
            review.addProperty("phase", "INSPECTING");
        } else if (allFinished && openDefects) {
            review.addProperty("phase", "REWORK");
            for (JsonElement p : review.getAsJsonArray("participants")) {
                if (templateRole(review, p.getAsJsonObject()).get("author").getAsBoolean()) {
                    p.getAsJsonObject().addProperty("state", "ACTIVE");
                }
            }
        } else if (allFinished) {
            end(review, "COMPLETED");
        }
    }

    /** @return why the user may not finish the review now, as the client's Moving On section says it, or null */
    private String whyNotAllowedToFinish(JsonObject review, int userId) {
        JsonObject participant = participant(review, userId);
        String phase = Reviews.phase(review);
        if (!phase.equals("INSPECTING") && !phase.equals("REWORK")) {
            return "Only a review in inspection or rework can be finished";
        }
        if (participant == null) {
            return "You are not assigned to this review.  Only participants can finish reviews.";
        }
        JsonObject role = templateRole(review, participant);
        if (phase.equals("REWORK")) {
            return role.get("author").getAsBoolean() ? null
                    : "Only the " + Reviews.authorRoleName(reviews.template(review)) + " can complete the rework phase";
        }
        if (!role.get("allowedToFinishReviews").getAsBoolean()) {
            return "Your role, " + role.get("displayName").getAsString() + ", cannot finish reviews.";
        }
        if (participant.get("state").getAsString().startsWith("FINISHED")) {
            return "You have already indicated that you are finished with this review.";
        }
        for (JsonObject conversation : conversations(review)) {
            if (!Reviews.isRead(conversation, userId)) {
                return "You have unread comments.  You must either post a response or mark the comment as \"read\""
                        + " before you can finish the review.";
            }
        }
        return null;
    }

    /** @return the template's role of the stored participant */
    private JsonObject templateRole(JsonObject review, JsonObject participant) {
        for (JsonElement r : reviews.template(review).getAsJsonArray("roles")) {
            if (r.getAsJsonObject().get("name").equals(participant.get("role"))) {
                return r.getAsJsonObject();
            }
        }
        throw new ApiError("InvalidInput", "Review #" + review.get("id") + " has no role " + participant.get("role"));
    }

    /** The summary reports no rule for it: the author or the moderator may delete the review, in any phase. */
    void delete(JsonObject user, int reviewId) {
        JsonObject review = reviews.review(user, reviewId);
        if (!Reviews.isAuthorOrModerator(review, Reviews.id(user))) {
            refuse("Only the author or the moderator may delete the review");
        }
        data.getAsJsonArray("reviews").remove(review);
    }

    private static void end(JsonObject review, String phase) {
        review.addProperty("phase", phase);
        review.addProperty("completionDate", Reviews.now());
    }

    // ---- participants ----

    /**
     * Replaces the participants with the given users and review pool slots, after checking all of
     * them, so a refused change changes nothing. A user who stays keeps his state, custom fields
     * and signature (in his new role, if it changed); open review pool slots that stay are kept
     * one for one.
     */
    void setParticipants(JsonObject user, int reviewId, JsonArray users, JsonArray slots) {
        JsonObject review = reviews.review(user, reviewId);
        int userId = Reviews.id(user);
        if (unchanged(review, users, slots)) {
            // It changes nothing, so anyone who may see the review may send it (the client sends the
            // participants as they are before it takes a review pool slot).
            return;
        }
        refuse(reviews.whyNotAllowedToModifyParticipants(review, userId));
        JsonObject template = reviews.template(review);

        List<JsonObject> participants = new ArrayList<>();
        Set<Integer> listed = new HashSet<>();
        for (JsonElement u : users == null ? new JsonArray() : users) {
            JsonObject given = u.getAsJsonObject();
            JsonObject role = role(template, given.get("role"));
            if (!Reviews.present(given, "userId")) {
                refuse("Each participant needs a \"userId\"");
            }
            int participantId = given.get("userId").getAsInt();
            JsonObject participantUser = reviews.find("users", "id", new JsonPrimitive(participantId));
            if (participantUser == null) {
                refuse("There is no user " + participantId);
            }
            if (!listed.add(participantId)) {
                refuse(participantUser.get("displayName").getAsString() + " is listed more than once");
            }
            JsonObject stored = participant(review, participantId);
            JsonObject participant = stored != null ? stored.deepCopy() : newParticipant(review);
            participant.addProperty("userId", participantId);
            participant.add("role", role.get("name"));
            participants.add(participant);
        }

        List<JsonObject> openSlots = new ArrayList<>();
        for (JsonElement p : review.getAsJsonArray("participants")) {
            if (!Reviews.present(p.getAsJsonObject(), "userId")) {
                openSlots.add(p.getAsJsonObject());
            }
        }
        boolean addsSlots = false;
        for (JsonElement s : slots == null ? new JsonArray() : slots) {
            JsonObject given = s.getAsJsonObject();
            JsonObject role = role(template, given.get("role"));
            JsonObject group = group(given.get("groupGuid"));
            if (!group.get("reviewPool").getAsBoolean()) {
                refuse(group.get("title").getAsString() + " is not a review pool");
            }
            JsonObject slot = null;
            for (JsonObject open : openSlots) {
                if (open.get("role").equals(role.get("name")) && open.get("poolGroup").equals(group.get("guid"))) {
                    slot = open;
                }
            }
            if (slot != null) {
                openSlots.remove(slot);
            } else {
                addsSlots = true;
                slot = new JsonObject();
                slot.add("poolGroup", group.get("guid"));
                slot.add("role", role.get("name"));
                slot.addProperty("state", "NEW");
            }
            participants.add(slot);
        }
        if (addsSlots) {
            refuse(reviews.whyNotAllowedToAddReviewPoolParticipant(review, userId));
        }

        for (JsonElement r : template.getAsJsonArray("roles")) {
            JsonObject role = r.getAsJsonObject();
            int count = 0;
            for (JsonObject participant : participants) {
                count += participant.get("role").equals(role.get("name")) ? 1 : 0;
            }
            String name = role.get("name").getAsString();
            int minimum = role.get("minimumRequiredInReview").getAsInt();
            int maximum = role.get("maximumAllowedInReview").getAsInt();
            if (count < minimum) {
                refuse("At least " + minimum + " " + name + " required");
            }
            if (count > maximum) {
                refuse("At most " + maximum + " " + name + " allowed");
            }
        }

        JsonArray stored = new JsonArray();
        for (JsonObject participant : participants) {
            stored.add(participant);
        }
        review.add("participants", stored);
    }

    /** @return whether the users and review pool slots are the review's participants as they are, in any order */
    private boolean unchanged(JsonObject review, JsonArray users, JsonArray slots) {
        List<String> stored = new ArrayList<>();
        for (JsonElement p : review.getAsJsonArray("participants")) {
            JsonObject participant = p.getAsJsonObject();
            stored.add(new JsonPrimitive(reviews.roleSystemName(review, participant.get("role").getAsString())) + " "
                    + (Reviews.present(participant, "userId") ? participant.get("userId") : "@" + participant.get("poolGroup")));
        }
        List<String> given = new ArrayList<>();
        for (JsonElement u : users == null ? new JsonArray() : users) {
            given.add(u.getAsJsonObject().get("role") + " " + u.getAsJsonObject().get("userId"));
        }
        for (JsonElement s : slots == null ? new JsonArray() : slots) {
            given.add(s.getAsJsonObject().get("role") + " @" + s.getAsJsonObject().get("groupGuid"));
        }
        Collections.sort(stored);
        Collections.sort(given);
        return stored.equals(given);
    }

    /** A waiting participant becomes active; one who is active already stays so (the poke only reminds him). */
    void poke(JsonObject user, int reviewId, int pokedId) {
        JsonObject review = reviews.review(user, reviewId);
        JsonObject poked = participant(review, pokedId);
        if (poked == null) {
            refuse("User " + pokedId + " is not a participant of Review #" + reviewId);
        }
        refuse(reviews.whyNotAllowedToPoke(review, poked, Reviews.id(user)));
        if (poked.get("state").getAsString().startsWith("WAITING_FOR")) {
            poked.addProperty("state", "ACTIVE");
        }
    }

    /**
     * The requesting user takes an open slot of that role and pool group: he must not take part
     * yet, and must be a member of the group (when the data lists its members).
     */
    void takeReviewPoolSlot(JsonObject user, int reviewId, JsonObject slot) {
        JsonObject review = reviews.review(user, reviewId);
        int userId = Reviews.id(user);
        if (Reviews.isTerminal(review)) {
            refuse("The review is " + Reviews.phaseText(review));
        }
        String current = Reviews.roleOf(review, userId);
        if (current != null) {
            refuse("You already take part in Review #" + reviewId + " as " + current);
        }
        if (slot == null) {
            refuse("No review pool slot given");
        }
        JsonObject role = role(reviews.template(review), slot.get("role"));
        JsonObject group = group(slot.get("groupGuid"));
        if (group.has("members") && !group.getAsJsonArray("members").contains(new JsonPrimitive(userId))) {
            refuse("You are not a member of " + group.get("title").getAsString());
        }
        for (JsonElement p : review.getAsJsonArray("participants")) {
            JsonObject open = p.getAsJsonObject();
            if (!Reviews.present(open, "userId") && open.get("role").equals(role.get("name"))
                    && open.get("poolGroup").equals(group.get("guid"))) {
                // The participant keeps the pool group he came from.
                open.addProperty("userId", userId);
                open.addProperty("state", newParticipant(review).get("state").getAsString());
                return;
            }
        }
        refuse("Review #" + reviewId + " has no open review pool slot for " + role.get("name").getAsString() + " in "
                + group.get("title").getAsString());
    }

    /** @return the stored participant that is that user, or null */
    private static JsonObject participant(JsonObject review, int userId) {
        for (JsonElement p : review.getAsJsonArray("participants")) {
            JsonElement participantId = p.getAsJsonObject().get("userId");
            if (participantId != null && !participantId.isJsonNull() && participantId.getAsInt() == userId) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** A new participant: new to a review in planning, else working on it at once. */
    private static JsonObject newParticipant(JsonObject review) {
        JsonObject participant = new JsonObject();
        participant.addProperty("state", Reviews.phase(review).equals("PLANNING") ? "NEW" : "ACTIVE");
        return participant;
    }

    /** @return the template's role with that system name */
    private static JsonObject role(JsonObject template, JsonElement systemName) {
        if (systemName == null || systemName.isJsonNull()) {
            refuse("Each participant needs a \"role\"");
        }
        for (JsonElement r : template.getAsJsonArray("roles")) {
            if (r.getAsJsonObject().get("systemName").equals(systemName)) {
                return r.getAsJsonObject();
            }
        }
        throw new ApiError("InvalidInput", "The template \"" + template.get("name").getAsString() + "\" has no role \""
                + systemName.getAsString() + "\"");
    }

    private JsonObject group(JsonElement guid) {
        JsonObject group = guid == null || guid.isJsonNull() ? null : reviews.find("groups", "guid", guid);
        if (group == null) {
            throw new ApiError("InvalidInput", "There is no group " + (guid == null || guid.isJsonNull() ? "given" : guid.getAsString()));
        }
        return group;
    }

    // ---- conversations ----

    void createComment(JsonObject user, int reviewId, JsonObject named, String text) {
        JsonObject review = reviews.review(user, reviewId);
        int userId = Reviews.id(user);
        refuse(reviews.whyNotAllowedToContribute(review, userId));
        if (text == null || text.trim().isEmpty()) {
            refuse("The comment text can not be blank");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextId("comments"));
        comment.addProperty("creatorId", userId);
        comment.addProperty("text", text);
        comment.addProperty("publishState", "SENT");
        comment.add("readBy", new JsonArray());
        list(conversation(review, named, true), "comments").add(comment);
    }

    void redactComment(JsonObject user, int reviewId, int commentId) {
        JsonObject review = reviews.review(user, reviewId);
        for (JsonObject conversation : conversations(review)) {
            for (JsonElement c : Reviews.array(conversation, "comments")) {
                JsonObject comment = c.getAsJsonObject();
                if (comment.get("id").getAsInt() == commentId) {
                    refuse(Reviews.whyNotAllowedToRedact(comment, Reviews.id(user)));
                    comment.addProperty("text", "(redacted)");
                    comment.addProperty("publishState", "REDACTED");
                    return;
                }
            }
        }
        refuse("Review #" + reviewId + " has no comment " + commentId);
    }

    /** Anyone who may see the review may mark its conversations read, for himself. */
    void markConversationRead(JsonObject user, int reviewId, JsonObject named) {
        JsonObject review = reviews.review(user, reviewId);
        JsonPrimitive userId = new JsonPrimitive(Reviews.id(user));
        for (JsonElement c : Reviews.array(conversation(review, named, false), "comments")) {
            JsonObject comment = c.getAsJsonObject();
            JsonArray readBy = list(comment, "readBy");
            if (!comment.get("creatorId").equals(userId) && !readBy.contains(userId)) {
                readBy.add(userId);
            }
        }
    }

    void acceptConversation(JsonObject user, int reviewId, JsonObject named) {
        JsonObject review = reviews.review(user, reviewId);
        refuse(reviews.whyNotAllowedToContribute(review, Reviews.id(user)));
        JsonArray acceptedBy = list(conversation(review, named, false), "acceptedBy");
        JsonPrimitive userId = new JsonPrimitive(Reviews.id(user));
        if (!acceptedBy.contains(userId)) {
            acceptedBy.add(userId);
        }
    }

    /**
     * The stored conversation the request names. A file's conversation that is not there yet is
     * made when create is true, else refused.
     */
    private JsonObject conversation(JsonObject review, JsonObject named, boolean create) {
        int reviewId = review.get("id").getAsInt();
        if (named == null) {
            refuse("No conversation given");
        }
        if (Reviews.present(named, "conversationId")) {
            int firstCommentId = named.get("conversationId").getAsInt();
            for (JsonObject conversation : conversations(review)) {
                JsonArray comments = Reviews.array(conversation, "comments");
                if (!comments.isEmpty() && comments.get(0).getAsJsonObject().get("id").getAsInt() == firstCommentId) {
                    return conversation;
                }
            }
            refuse("Review #" + reviewId + " has no conversation " + firstCommentId);
        }
        if (!Reviews.present(named, "versionId")) {
            return review.getAsJsonObject("conversation");
        }
        int versionId = named.get("versionId").getAsInt();
        // Any version of a file: the conversation is kept with the entry that holds it (see Materials).
        JsonObject file = Materials.entryOf(review, versionId);
        if (file == null) {
            refuse("Review #" + reviewId + " has no file version " + versionId);
        }
        JsonObject locator = locator(named.get("locator"));
        JsonObject found = Materials.conversation(review, file, versionId, locator);
        if (found != null) {
            return found;
        }
        if (!create) {
            refuse(file.get("path").getAsString() + " has no conversation at " + locator);
        }
        JsonObject conversation = new JsonObject();
        conversation.addProperty("versionId", versionId);
        conversation.add("locator", locator);
        conversation.add("comments", new JsonArray());
        conversation.add("defects", new JsonArray());
        conversation.add("acceptedBy", new JsonArray());
        file.getAsJsonArray("conversations").add(conversation);
        return conversation;
    }

    /** @return the locator with only the members of its type, which it must all have */
    private static JsonObject locator(JsonElement given) {
        if (given == null || !given.isJsonObject()) {
            refuse("A conversation on a file needs a \"locator\"");
        }
        JsonObject locator = given.getAsJsonObject();
        String type = Reviews.present(locator, "type") ? locator.get("type").getAsString() : "";
        String[] members = LOCATOR_MEMBERS.get(type);
        if (members == null) {
            refuse("Not a locator type: \"" + type + "\"");
        }
        JsonObject normal = new JsonObject();
        normal.addProperty("type", type);
        for (String member : members) {
            if (!Reviews.present(locator, member)) {
                refuse("A " + type + " locator needs \"" + member + "\"");
            }
            normal.add(member, locator.get(member));
        }
        if (type.equals("LINE") && normal.get("lineNumber").getAsInt() < 1) {
            refuse("Line numbers start at 1");
        }
        return normal;
    }

    // ---- defects ----

    void createDefect(JsonObject user, int reviewId, JsonObject named, String text, JsonObject customFieldValues) {
        JsonObject review = reviews.review(user, reviewId);
        int userId = Reviews.id(user);
        refuse(reviews.whyNotAllowedToContribute(review, userId));
        if (text == null || text.trim().isEmpty()) {
            refuse("The defect text can not be blank");
        }
        requireDefectFields(customFieldValues);
        JsonObject conversation = conversation(review, named, true);
        JsonObject defect = new JsonObject();
        defect.addProperty("id", nextId("defects"));
        defect.addProperty("creatorId", userId);
        defect.addProperty("text", text);
        defect.addProperty("state", "OPEN");
        defect.add("externalName", JsonNull.INSTANCE);
        defect.add("assigneeId", JsonNull.INSTANCE);
        defect.addProperty("creationDate", Reviews.now());
        defect.add("customFieldValues", new JsonObject());
        setDefectFields(defect, customFieldValues);
        list(conversation, "defects").add(defect);
    }

    void editDefect(JsonObject user, Integer reviewId, int defectId, JsonObject changes) {
        JsonObject defect = changeableDefect(user, reviewId, defectId);
        JsonObject fields = changes != null && Reviews.present(changes, "customFieldValues")
                ? changes.getAsJsonObject("customFieldValues") : null;
        String text = changes != null && Reviews.present(changes, "text") ? changes.get("text").getAsString() : null;
        if (text != null && text.trim().isEmpty()) {
            refuse("The defect text can not be blank");
        }
        requireDefectFields(fields);
        if (text != null) {
            defect.addProperty("text", text);
        }
        setDefectFields(defect, fields);
    }

    void markDefectFixed(JsonObject user, Integer reviewId, int defectId) {
        JsonObject defect = changeableDefect(user, reviewId, defectId);
        if (defect.get("state").getAsString().equals("FIXED")) {
            refuse("The defect is fixed already");
        }
        setState(defect, "FIXED", null);
    }

    void markDefectOpen(JsonObject user, Integer reviewId, int defectId) {
        JsonObject defect = changeableDefect(user, reviewId, defectId);
        if (defect.get("state").getAsString().equals("OPEN")) {
            refuse("The defect is open already");
        }
        setState(defect, "OPEN", null);
    }

    void markDefectExternal(JsonObject user, Integer reviewId, int defectId, String externalName) {
        JsonObject defect = changeableDefect(user, reviewId, defectId);
        if (externalName == null || externalName.trim().isEmpty()) {
            refuse("The external name of the defect can not be blank");
        }
        setState(defect, "EXTERNAL", externalName.trim());
    }

    void markDefectNotExternal(JsonObject user, Integer reviewId, int defectId) {
        JsonObject defect = changeableDefect(user, reviewId, defectId);
        if (!defect.get("state").getAsString().equals("EXTERNAL")) {
            refuse("The defect is not tracked in an external system");
        }
        setState(defect, "OPEN", null);
    }

    void deleteDefect(JsonObject user, Integer reviewId, int defectId) {
        FoundDefect found = defect(user, reviewId, defectId);
        refuse(reviews.whyNotAllowedToChangeDefect(found.review, found.defect, Reviews.id(user)));
        found.conversation.getAsJsonArray("defects").remove(found.defect);
    }

    /** @return the defect, if the user may change it (whyNotAllowedToModify, ...ToFix: one rule) */
    private JsonObject changeableDefect(JsonObject user, Integer reviewId, int defectId) {
        FoundDefect found = defect(user, reviewId, defectId);
        refuse(reviews.whyNotAllowedToChangeDefect(found.review, found.defect, Reviews.id(user)));
        return found.defect;
    }

    /** A stored defect with the review and the conversation it is in. */
    private static final class FoundDefect {
        final JsonObject review;
        final JsonObject conversation;
        final JsonObject defect;

        FoundDefect(JsonObject review, JsonObject conversation, JsonObject defect) {
            this.review = review;
            this.conversation = conversation;
            this.defect = defect;
        }
    }

    /** @return the defect, found in the given review or, when none is given, in any review the user may see */
    private FoundDefect defect(JsonObject user, Integer reviewId, int defectId) {
        List<JsonObject> candidates = new ArrayList<>();
        if (reviewId != null) {
            candidates.add(reviews.review(user, reviewId));
        } else {
            for (JsonElement r : data.getAsJsonArray("reviews")) {
                candidates.add(r.getAsJsonObject());
            }
        }
        for (JsonObject review : candidates) {
            for (JsonObject conversation : conversations(review)) {
                for (JsonElement d : Reviews.array(conversation, "defects")) {
                    if (d.getAsJsonObject().get("id").getAsInt() == defectId) {
                        // Checks that the user may see the review.
                        reviews.review(user, review.get("id").getAsInt());
                        return new FoundDefect(review, conversation, d.getAsJsonObject());
                    }
                }
            }
        }
        throw new ApiError("InvalidInput",
                reviewId != null ? "Review #" + reviewId + " has no defect " + defectId : "There is no defect " + defectId);
    }

    private static void setState(JsonObject defect, String state, String externalName) {
        defect.addProperty("state", state);
        defect.addProperty("externalName", externalName);
    }

    private void requireDefectFields(JsonObject fields) {
        if (fields != null) {
            for (String field : fields.keySet()) {
                Reviews.requireField(data.getAsJsonArray("defectCustomFields"), field, "defect");
            }
        }
    }

    private static void setDefectFields(JsonObject defect, JsonObject fields) {
        if (fields != null) {
            for (String field : fields.keySet()) {
                Reviews.setValues(defect, field, fields.get(field).isJsonNull() ? null : fields.getAsJsonArray(field));
            }
        }
    }

    // ---- the stored review ----

    /** @return the review's own conversation, then those of its files */
    private static List<JsonObject> conversations(JsonObject review) {
        List<JsonObject> conversations = new ArrayList<>();
        conversations.add(review.getAsJsonObject("conversation"));
        for (JsonObject file : files(review)) {
            for (JsonElement c : Reviews.array(file, "conversations")) {
                conversations.add(c.getAsJsonObject());
            }
        }
        return conversations;
    }

    private static List<JsonObject> files(JsonObject review) {
        List<JsonObject> files = new ArrayList<>();
        for (JsonElement m : review.getAsJsonArray("materials")) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("changelists")) {
                for (JsonElement f : c.getAsJsonObject().getAsJsonArray("files")) {
                    files.add(f.getAsJsonObject());
                }
            }
        }
        return files;
    }

    /** @return the next id of a comment or a defect ("comments", "defects"): ids are unique over all reviews */
    private int nextId(String kind) {
        int max = 0;
        for (JsonElement r : data.getAsJsonArray("reviews")) {
            for (JsonObject conversation : conversations(r.getAsJsonObject())) {
                for (JsonElement e : Reviews.array(conversation, kind)) {
                    max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
                }
            }
        }
        return max + 1;
    }

    /** @return the object's array of that name, added if it has none */
    static JsonArray list(JsonObject object, String name) {
        if (!Reviews.present(object, name)) {
            object.add(name, new JsonArray());
        }
        return object.getAsJsonArray(name);
    }

    /** Refuses the command with the reason, if there is one. */
    private static void refuse(String whyNot) {
        if (whyNot != null) {
            throw new ApiError("InvalidInput", whyNot);
        }
    }
}
