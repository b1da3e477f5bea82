package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.ReviewServer.ApiError;

/**
 * The review's checklists and remote system links ("reviewApi.<op>"): each changes the stored
 * review for real. Unlike the review commands, these report every failure with code
 * "InternalError", which the client's screens expect (they cut the message out of "JSON API
 * Error: <message> (Code: InternalError )"); a review that is missing or hidden too.
 *
 * Rules (the summary reports none of its own for them): the author or the moderator of a review
 * that has not ended adds and removes checklists and remote system links (the rule of the general
 * info); a participant of a review that has not ended ticks checklist items (the rule of new
 * comments).
 */
class ChecklistsAndLinks {
    private final JsonObject data;
    private final Reviews reviews;

    ChecklistsAndLinks(JsonObject data, Reviews reviews) {
        this.data = data;
        this.reviews = reviews;
    }

    // ---- checklists ----

    /** Adds an instance of one of the template's checklists, its items unticked. */
    void addChecklist(JsonObject user, int reviewId, int checklistId) {
        JsonObject review = review(user, reviewId);
        fail(reviews.whyNotAllowedToChange(review, Reviews.id(user), "add or remove checklists"));
        JsonObject checklistTemplate = reviews.find("checklists", "id", new JsonPrimitive(checklistId));
        if (checklistTemplate == null) {
            fail("There is no checklist " + checklistId);
        }
        for (JsonElement c : review.getAsJsonArray("checklists")) {
            if (c.getAsJsonObject().get("checklistId").getAsInt() == checklistId) {
                fail("Checklist " + checklistId + " is already on the review");
            }
        }
        JsonObject template = reviews.template(review);
        if (!template.getAsJsonArray("checklistIds").contains(new JsonPrimitive(checklistId))) {
            fail("Checklist " + checklistId + " is not offered by the template \"" + template.get("name").getAsString() + "\"");
        }
        int itemId = nextItemId();
        JsonArray items = new JsonArray();
        for (JsonElement name : checklistTemplate.getAsJsonArray("items")) {
            JsonObject item = new JsonObject();
            item.addProperty("id", itemId++);
            item.add("name", name);
            item.addProperty("status", false);
            item.add("userId", JsonNull.INSTANCE);
            item.add("timestamp", JsonNull.INSTANCE);
            item.add("customFieldValues", new JsonObject());
            items.add(item);
        }
        JsonObject checklist = new JsonObject();
        checklist.addProperty("id", nextChecklistId());
        checklist.addProperty("checklistId", checklistId);
        checklist.add("items", items);
        review.getAsJsonArray("checklists").add(checklist);
    }

    /**
     * Removes a checklist from the review, named by its id on the review (as the client's
     * checklist tabs send it) or else by the id of its template checklist.
     */
    void removeChecklist(JsonObject user, int reviewId, int checklistId) {
        JsonObject review = review(user, reviewId);
        fail(reviews.whyNotAllowedToChange(review, Reviews.id(user), "add or remove checklists"));
        JsonArray checklists = review.getAsJsonArray("checklists");
        for (String key : new String[] { "id", "checklistId" }) {
            for (JsonElement c : checklists) {
                if (c.getAsJsonObject().get(key).getAsInt() == checklistId) {
                    checklists.remove(c);
                    return;
                }
            }
        }
        fail("Checklist " + checklistId + " is not on the review");
    }

    /** Ticks or clears an item, recording who did it and when. */
    void setItemStatus(JsonObject user, int reviewId, int itemId, boolean status) {
        JsonObject review = review(user, reviewId);
        fail(reviews.whyNotAllowedToContribute(review, Reviews.id(user)));
        for (JsonElement c : review.getAsJsonArray("checklists")) {
            for (JsonElement i : c.getAsJsonObject().getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                if (item.get("id").getAsInt() == itemId) {
                    item.addProperty("status", status);
                    item.addProperty("userId", Reviews.id(user));
                    item.addProperty("timestamp", Reviews.now());
                    return;
                }
            }
        }
        fail("Review #" + reviewId + " has no checklist item " + itemId);
    }

    private int nextChecklistId() {
        int max = 0;
        for (JsonElement r : data.getAsJsonArray("reviews")) {
            for (JsonElement c : r.getAsJsonObject().getAsJsonArray("checklists")) {
                max = Math.max(max, c.getAsJsonObject().get("id").getAsInt());
            }
        }
        return max + 1;
    }

    private int nextItemId() {
        int max = 0;
        for (JsonElement r : data.getAsJsonArray("reviews")) {
            for (JsonElement c : r.getAsJsonObject().getAsJsonArray("checklists")) {
                for (JsonElement i : c.getAsJsonObject().getAsJsonArray("items")) {
                    max = Math.max(max, i.getAsJsonObject().get("id").getAsInt());
                }
            }
        }
        return max + 1;
    }

    // ---- remote system links ----

    /**
     * Links the review to the item the reference names in the remote system: titled by the
     * reference, its url made from the remote system's "urlPattern" ("{reference}" replaced) if the
     * data gives one, status "Open".
     */
    void addLink(JsonObject user, int reviewId, Integer remoteSystemId, String reference) {
        JsonObject review = review(user, reviewId);
        fail(reviews.whyNotAllowedToChange(review, Reviews.id(user), "change the remote system links"));
        JsonObject template = reviews.template(review);
        if (!template.get("remoteSystemLinksEnabled").getAsBoolean()) {
            fail("The template \"" + template.get("name").getAsString() + "\" does not allow remote system links");
        }
        if (remoteSystemId == null) {
            fail("No remote system was chosen");
        }
        JsonObject remoteSystem = reviews.find("remoteSystems", "id", new JsonPrimitive(remoteSystemId));
        if (remoteSystem == null) {
            fail("There is no remote system " + remoteSystemId);
        }
        if (reference == null || reference.trim().isEmpty()) {
            fail("No reference was given");
        }
        reference = reference.trim();
        for (JsonElement i : review.getAsJsonArray("remoteSystemItems")) {
            JsonObject item = i.getAsJsonObject();
            if (item.get("remoteSystemId").getAsInt() == remoteSystemId && item.get("title").getAsString().equals(reference)) {
                fail(reference + " of " + remoteSystem.get("title").getAsString() + " is already linked to the review");
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", nextLinkId());
        item.addProperty("remoteSystemId", remoteSystemId);
        item.addProperty("title", reference);
        item.addProperty("url", Reviews.present(remoteSystem, "urlPattern") ? remoteSystem.get("urlPattern").getAsString()
                .replace("{reference}", URLEncoder.encode(reference, StandardCharsets.UTF_8)) : null);
        item.addProperty("status", "Open");
        review.getAsJsonArray("remoteSystemItems").add(item);
    }

    /**
     * "Refresh" reads the item's status again (the stand-in has no remote system to ask, so the
     * status only tells when it was refreshed); "Remove" drops the link.
     */
    void modifyLink(JsonObject user, int reviewId, Integer itemId, String action) {
        JsonObject review = review(user, reviewId);
        fail(reviews.whyNotAllowedToChange(review, Reviews.id(user), "change the remote system links"));
        if (itemId == null) {
            fail("No remote system item was given");
        }
        JsonArray items = review.getAsJsonArray("remoteSystemItems");
        JsonObject item = null;
        for (JsonElement i : items) {
            if (i.getAsJsonObject().get("id").getAsInt() == itemId) {
                item = i.getAsJsonObject();
            }
        }
        if (item == null) {
            fail("Review #" + reviewId + " has no remote system item " + itemId);
        }
        if ("Refresh".equalsIgnoreCase(action)) {
            String status = item.get("status").getAsString().replaceFirst(" \\(refreshed [^)]*\\)$", "");
            item.addProperty("status", status + " (refreshed " + Reviews.now() + ")");
        } else if ("Remove".equalsIgnoreCase(action)) {
            items.remove(item);
        } else {
            fail("Not an action on remote system items: \"" + action + "\" (Refresh or Remove)");
        }
    }

    private int nextLinkId() {
        int max = 0;
        for (JsonElement r : data.getAsJsonArray("reviews")) {
            for (JsonElement i : r.getAsJsonObject().getAsJsonArray("remoteSystemItems")) {
                max = Math.max(max, i.getAsJsonObject().get("id").getAsInt());
            }
        }
        return max + 1;
    }

    /** @return the review, if it exists and the user may see it; else an InternalError */
    private JsonObject review(JsonObject user, int reviewId) {
        try {
            return reviews.review(user, reviewId);
        } catch (ApiError e) {
            throw new ApiError("InternalError", e.getMessage());
        }
    }

    /** Fails with code "InternalError" and the reason, if there is one. */
    private static void fail(String whyNot) {
        if (whyNot != null) {
            throw new ApiError("InternalError", whyNot);
        }
    }
}
