package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.ReviewServer.ApiError;

/**
 * The server's users and groups as the participant section of the review editor looks them up
 * ("reviewApi.participantsApi.<op>", "systemAdminApi.usersApi.<op>"). Requests and answers are
 * the JSON-backed objects of the client's json.interfaces: one member per getter or setter.
 *
 * A group of the data may list the ids of its "members" (the users a group filter gives, and the
 * users who may take its review pool slots); one that lists none has every user. The groups are
 * not nested: each is at level 0.
 */
class Directory {
    /** The most users one filter answers. */
    static final int MAX_USERS = 100;

    /** The member of the recent participants answer for each role, by the role's system name. */
    private static final Map<String, String> RECENT_BY_ROLE = new LinkedHashMap<>();

    static {
        RECENT_BY_ROLE.put("moderator", "moderators");
        RECENT_BY_ROLE.put("author", "authors");
        RECENT_BY_ROLE.put("reviewer", "reviewers");
        RECENT_BY_ROLE.put("observer", "observers");
    }

    private final JsonObject data;
    private final Reviews reviews;

    Directory(JsonObject data, Reviews reviews) {
        this.data = data;
        this.reviews = reviews;
    }

    /**
     * @param request {"filterText": text the login or the display name contains, case-insensitive
     *            (null or blank for all), "guid"?: a group the users must be members of}
     * @return {"userInfos": [UserInfo] (at most 100), "groupListResponse": {"groupList": [GroupDescription]}}
     */
    JsonObject filterParticipants(JsonObject request) {
        String filter = Reviews.present(request, "filterText")
                ? request.get("filterText").getAsString().trim().toLowerCase(Locale.ROOT) : "";
        JsonArray members = members(request);
        JsonArray userInfos = new JsonArray();
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            boolean matches = user.get("login").getAsString().toLowerCase(Locale.ROOT).contains(filter)
                    || user.get("displayName").getAsString().toLowerCase(Locale.ROOT).contains(filter);
            if (matches && (members == null || members.contains(user.get("id"))) && userInfos.size() < MAX_USERS) {
                userInfos.add(ReviewServer.userInfo(user));
            }
        }
        JsonArray groupList = new JsonArray();
        for (JsonElement g : data.getAsJsonArray("groups")) {
            JsonObject group = g.getAsJsonObject();
            JsonObject description = new JsonObject();
            description.add("guid", group.get("guid"));
            description.add("title", group.get("title"));
            description.add("description", group.get("description"));
            description.addProperty("allowAssociateWithReviews", flag(group, "allowAssociateWithReviews"));
            description.add("reviewPool", group.get("reviewPool"));
            description.addProperty("enabled", flag(group, "enabled"));
            description.addProperty("level", 0);
            groupList.add(description);
        }
        JsonObject groupListResponse = new JsonObject();
        groupListResponse.add("groupList", groupList);
        JsonObject response = new JsonObject();
        response.add("userInfos", userInfos);
        response.add("groupListResponse", groupListResponse);
        return response;
    }

    /**
     * The stand-in does not record whom a user chose: it answers the users who have each role in
     * the reviews of the template that the requesting user may see, newest review first.
     *
     * @param request {"templateId", "guid"?: a group the users must be members of}
     * @return {"authors", "reviewers", "moderators", "observers": [UserInfo]}
     */
    JsonObject recentParticipants(JsonObject user, JsonObject request) {
        JsonElement templateId = request.get("templateId");
        JsonArray members = members(request);
        List<JsonObject> recent = new ArrayList<>();
        for (JsonElement r : data.getAsJsonArray("reviews")) {
            JsonObject review = r.getAsJsonObject();
            if (review.get("templateId").equals(templateId) && reviews.maySee(review, Reviews.id(user))) {
                recent.add(review);
            }
        }
        // The dates of the wire format sort as text.
        recent.sort((a, b) -> b.get("creationDate").getAsString().compareTo(a.get("creationDate").getAsString()));
        JsonObject response = new JsonObject();
        for (String member : RECENT_BY_ROLE.values()) {
            response.add(member, new JsonArray());
        }
        for (JsonObject review : recent) {
            for (JsonElement p : review.getAsJsonArray("participants")) {
                JsonObject participant = p.getAsJsonObject();
                String member = RECENT_BY_ROLE.get(reviews.roleSystemName(review, participant.get("role").getAsString()));
                if (member == null || !Reviews.present(participant, "userId")
                        || members != null && !members.contains(participant.get("userId"))) {
                    continue;
                }
                JsonObject info = ReviewServer.userInfo(reviews.find("users", "id", participant.get("userId")));
                if (!response.getAsJsonArray(member).contains(info)) {
                    response.getAsJsonArray(member).add(info);
                }
            }
        }
        return response;
    }

    /**
     * @param request {"id": user id}
     * @return {"login"}
     */
    JsonObject findLogin(JsonObject request) {
        if (!Reviews.present(request, "id")) {
            throw new ApiError("InvalidInput", "No user id given");
        }
        JsonObject user = reviews.find("users", "id", request.get("id"));
        if (user == null) {
            throw new ApiError("InvalidInput", "There is no user " + request.get("id"));
        }
        JsonObject response = new JsonObject();
        response.add("login", user.get("login"));
        return response;
    }

    /** @return the ids of the members of the request's group, or null for every user */
    private JsonArray members(JsonObject request) {
        if (!Reviews.present(request, "guid")) {
            return null;
        }
        JsonObject group = reviews.find("groups", "guid", request.get("guid"));
        if (group == null) {
            throw new ApiError("InvalidInput", "There is no group " + request.get("guid").getAsString());
        }
        return group.has("members") ? group.getAsJsonArray("members") : null;
    }

    private static boolean flag(JsonObject group, String name) {
        return !group.has(name) || group.get(name).getAsBoolean();
    }
}
