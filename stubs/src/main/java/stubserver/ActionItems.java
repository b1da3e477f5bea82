package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Computes a user's action items from the reviews the user takes part in: what the review's phase
 * and the user's role and state ask of the user next; the author of a completed review with local
 * git changes uploaded from a client host is asked to commit them, until he dismisses that. Observers and participants who finished get
 * none; reviews that ended get none. Review pool participants (a "poolGroup" and no "userId") are
 * nobody's yet and give none.
 */
class ActionItems {
    static final String WAITING = "waiting";

    private static final Map<String, String> WAITING_FOR = Map.of(
            "WAITING_FOR_ANY", "Wait for the other participants",
            "WAITING_FOR_AUTHOR", "Wait for the author",
            "WAITING_FOR_FILES", "Wait for new files",
            "WAITING_FOR_POKE", "Wait to be poked");

    /** @return whether some changelist of the review holds git changes uploaded from a client host */
    private static boolean hasLocalGitChanges(JsonObject review) {
        for (JsonElement m : review.getAsJsonArray("materials")) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("changelists")) {
                JsonObject changelist = c.getAsJsonObject();
                if (Reviews.present(changelist, "hostGuid") && Reviews.present(changelist, "scm")
                        && changelist.get("scm").getAsString().equals("git")) {
                    for (JsonElement f : changelist.getAsJsonArray("files")) {
                        if (Reviews.present(f.getAsJsonObject(), "localPath")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** @return the ids of the users who dismissed the review's commit to-do */
    static JsonArray dismissedBy(JsonObject review) {
        if (!review.has("commitTodoDismissedBy")) {
            review.add("commitTodoDismissedBy", new JsonArray());
        }
        return review.getAsJsonArray("commitTodoDismissedBy");
    }

    static JsonArray forUser(JsonObject data, int userId) {
        JsonArray items = new JsonArray();
        for (JsonElement r : data.getAsJsonArray("reviews")) {
            JsonObject review = r.getAsJsonObject();
            String phase = review.get("phase").getAsString();
            for (JsonElement p : review.getAsJsonArray("participants")) {
                JsonObject participant = p.getAsJsonObject();
                JsonElement participantId = participant.get("userId");
                if (participantId == null || participantId.isJsonNull() || participantId.getAsInt() != userId) {
                    continue;
                }
                String role = participant.get("role").getAsString();
                String state = participant.get("state").getAsString();
                String type;
                String text;
                if (phase.equals("COMPLETED") && role.equals("Author") && hasLocalGitChanges(review)
                        && !dismissedBy(review).contains(new JsonPrimitive(userId))) {
                    type = "commit";
                    text = "Commit the reviewed changes";
                } else if (!phase.equals("PLANNING") && !phase.equals("INSPECTING") && !phase.equals("REWORK")
                        || role.equals("Observer") || state.startsWith("FINISHED")) {
                    continue;
                } else if (WAITING_FOR.containsKey(state)) {
                    type = WAITING;
                    text = WAITING_FOR.get(state);
                } else if (phase.equals("PLANNING")) {
                    if (!role.equals("Author") && !role.equals("Moderator")) {
                        continue;
                    }
                    type = "planning";
                    text = "Finish planning the review";
                } else if (phase.equals("INSPECTING")) {
                    type = "review";
                    text = role.equals("Author") ? "Answer the reviewers" : "Review the materials";
                } else if (role.equals("Author")) {
                    type = "rework";
                    text = "Fix the defects";
                } else {
                    type = WAITING;
                    text = "Wait for the author's rework";
                }
                JsonObject item = new JsonObject();
                item.addProperty("reviewId", review.get("id").getAsInt());
                item.addProperty("type", type);
                item.addProperty("nextActionText", text);
                item.addProperty("reviewText", "Review #" + review.get("id").getAsInt() + ": " + review.get("title").getAsString());
                item.addProperty("roleText", role);
                items.add(item);
            }
        }
        return items;
    }
}
