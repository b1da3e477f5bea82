package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ReviewServer.ApiError;

/**
 * The review's web page, which Open Review in Browser opens: GET /ui/review/R (and
 * /ui/review/R/edit, which the client asks for while the review is in planning), a plain HTML page
 * of the review's title, phase and participants with their roles. A browser sends no X-User
 * headers, so the page asks for the user's name and password by HTTP basic authentication; like
 * GET /document it is answered only for a user who may see the review, else with the failure's
 * status and reason as text/plain.
 */
class ReviewPage {
    private static final Pattern PATH = Pattern.compile("/ui/review/([0-9]{1,9})(/edit)?/?");

    private final Reviews reviews;

    ReviewPage(Reviews reviews) {
        this.reviews = reviews;
    }

    /** @param lock what the server's operations synchronize on */
    void serve(HttpExchange exchange, Object lock) throws IOException {
        int status = 200;
        String type = "text/html; charset=UTF-8";
        String body;
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                throw new ApiError("MethodNotAllowed", "GET only");
            }
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!path.matches()) {
                throw new ApiError("NotFound", "No such page: " + exchange.getRequestURI().getPath());
            }
            synchronized (lock) {
                body = page(reviews.review(user(exchange), Integer.parseInt(path.group(1))));
            }
        } catch (ApiError e) {
            status = ReviewFiles.STATUS.getOrDefault(e.code, 400);
            type = "text/plain; charset=UTF-8";
            body = e.getMessage();
            if (status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Review server stand-in\", charset=\"UTF-8\"");
            }
        }
        ReviewServer.send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the user the request's basic authentication names with his password */
    private JsonObject user(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = "";
            }
            int colon = credentials.indexOf(':');
            JsonObject user = colon < 0 ? null : reviews.find("users", "login", new JsonPrimitive(credentials.substring(0, colon)));
            if (user != null && user.get("password").getAsString().equals(credentials.substring(colon + 1))) {
                return user;
            }
        }
        throw new ApiError("InvalidAuthentication", "Log in with your user name and password");
    }

    private String page(JsonObject review) {
        String title = "Review #" + review.get("id").getAsInt() + ": " + review.get("title").getAsString();
        String phase = Reviews.phase(review);
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
                .append(html(title)).append("</title></head>\n<body>\n<h1>").append(html(title)).append("</h1>\n<p>Phase: ")
                .append(phase.charAt(0)).append(phase.substring(1).toLowerCase()).append("</p>\n<h2>Participants</h2>\n")
                .append("<table>\n<tr><th>Participant</th><th>Role</th></tr>\n");
        for (JsonElement p : review.getAsJsonArray("participants")) {
            JsonObject participant = p.getAsJsonObject();
            JsonElement userId = participant.get("userId");
            String who = userId != null && !userId.isJsonNull()
                    ? reviews.userRef(userId.getAsInt()).get("displayName").getAsString()
                    : reviews.find("groups", "guid", participant.get("poolGroup")).get("title").getAsString() + " (review pool)";
            page.append("<tr><td>").append(html(who)).append("</td><td>").append(html(participant.get("role").getAsString()))
                    .append("</td></tr>\n");
        }
        return page.append("</table>\n</body></html>\n").toString();
    }

    /** @return the text with the characters that HTML gives a meaning escaped */
    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
