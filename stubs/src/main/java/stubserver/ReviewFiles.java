package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

import stubserver.ReviewServer.ApiError;

/**
 * The files of the reviews as the compare editor opens them: the "reviewApi.getReviewFile"
 * operation, and the contents it fetches with GET, "data/server?versionid=V&reviewid=R" (the raw
 * bytes) and "document?r=R&v=V&p=P&s=S" (page P as a PNG at S percent), both for the user the
 * X-User and X-Password / X-Ticket headers name. Everything is read from the store of versions
 * ({@link Materials}); conversations, read states and rules come from {@link Reviews}, so they
 * match the summary's.
 *
 * The document resource renders any version that has content: an image as one page; text (and
 * any other content, as a note of its size and md5) in pages of {@value #LINES_PER_PAGE}
 * numbered lines. The versions still report "pageCount" 0, so the client shows contents as
 * they are; the stand-in has no paged documents such as PDFs.
 */
class ReviewFiles {
    static final int LINES_PER_PAGE = 50;
    /** The longest line a text page shows; the rest is cut off. */
    private static final int MAX_COLUMNS = 160;
    /** The HTTP status of each failure of a resource. */
    static final Map<String, Integer> STATUS = Map.of("InvalidAuthentication", 401,
            "NotAllowedToAccessReview", 403, "ReviewNotFound", 404, "VersionNotFound", 404, "NotFound", 404,
            "InvalidInput", 400, "MethodNotAllowed", 405);
    private static final JsonObject NO_CONVERSATION = new JsonObject();

    static {
        // The pages are rendered with java.awt, without a display.
        System.setProperty("java.awt.headless", "true");
        NO_CONVERSATION.add("comments", new JsonArray());
        NO_CONVERSATION.add("defects", new JsonArray());
        NO_CONVERSATION.add("acceptedBy", new JsonArray());
    }

    private final JsonObject data;
    private final Reviews reviews;
    private final Materials materials;

    ReviewFiles(JsonObject data, Reviews reviews, Materials materials) {
        this.data = data;
        this.reviews = reviews;
        this.materials = materials;
    }

    // ---- the operation ----

    /** @return the ReviewFile object of the file that has the version, for the requesting user */
    JsonObject reviewFile(JsonObject user, int reviewId, int versionId) {
        JsonObject review = reviews.review(user, reviewId);
        int userId = Reviews.id(user);
        JsonObject entry = entry(review, versionId);
        String path = entry.get("path").getAsString();

        JsonObject file = new JsonObject();
        file.addProperty("id", reviewId);
        file.addProperty("reviewId", reviewId);
        file.addProperty("name", Materials.path(entry, Materials.version(entry, versionId)));
        file.addProperty("refreshInterval", Reviews.REFRESH_INTERVAL);
        JsonArray versions = new JsonArray();
        for (Materials.Version version : Materials.versions(review, path)) {
            versions.add(version(version));
        }
        file.add("versions", versions);

        JsonObject pathVersionIds = new JsonObject();
        for (JsonObject other : Materials.entries(review)) {
            String otherPath = other.get("path").getAsString();
            if (!pathVersionIds.has(otherPath)) {
                pathVersionIds.addProperty(otherPath, Materials.newest(review, otherPath).id());
            }
        }
        file.add("reviewPathVersionIds", pathVersionIds);
        file.add("automaticLinks", Reviews.array(reviews.template(review), "automaticLinks").deepCopy());

        // The same stored conversations as the summary's: those of every entry of the path.
        JsonObject overall = null;
        JsonArray conversations = new JsonArray();
        for (JsonObject other : Materials.entries(review)) {
            if (!other.get("path").getAsString().equals(path)) {
                continue;
            }
            for (JsonElement c : Reviews.array(other, "conversations")) {
                JsonObject stored = c.getAsJsonObject();
                JsonObject conversation = reviews.conversation(review, stored, userId);
                if (stored.getAsJsonObject("locator").get("type").getAsString().equals("OVERALL")) {
                    overall = overall == null ? conversation : overall;
                } else {
                    conversation.addProperty("versionId", Materials.versionIdOf(stored, other));
                    conversation.add("locator", stored.get("locator").deepCopy());
                    conversations.add(conversation);
                }
            }
        }
        file.add("overallConversation", overall != null ? overall : reviews.conversation(review, NO_CONVERSATION, userId));
        file.add("conversations", conversations);
        file.add("defectCustomFields", data.get("defectCustomFields").deepCopy());
        String whyNot = reviews.whyNotAllowedToContribute(review, userId);
        file.addProperty("allowsNewConversations", whyNot == null);
        file.addProperty("whyNotAllowedToCreateComment", whyNot);
        file.addProperty("whyNotAllowedToCreateDefect", whyNot);
        return file;
    }

    /** A Version object of the wire format. */
    private static JsonObject version(Materials.Version version) {
        JsonObject json = new JsonObject();
        json.addProperty("id", version.id());
        json.addProperty("path", Materials.path(version.entry, version.stored));
        json.add("contentMd5", version.stored.has("md5") ? version.stored.get("md5") : JsonNull.INSTANCE);
        json.add("fileSource", version.entry.get("fileSource"));
        json.addProperty("pageCount", 0);
        return json;
    }

    private static JsonObject entry(JsonObject review, int versionId) {
        JsonObject entry = Materials.entryOf(review, versionId);
        if (entry == null) {
            throw new ApiError("VersionNotFound", "Version " + versionId + " is not in Review " + review.get("id").getAsInt());
        }
        return entry;
    }

    // ---- the resources ----

    /**
     * Answers GET /data/server and GET /document: 200 with the content, else the failure's
     * status (401, 403, 404, 400) with its reason as text/plain.
     *
     * @param lock what the server's operations synchronize on
     * @param authenticate the user of the request's headers, or an InvalidAuthentication error
     */
    void serve(HttpExchange exchange, Object lock, Function<HttpExchange, JsonObject> authenticate) throws IOException {
        int status = 200;
        String type;
        byte[] body;
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                throw new ApiError("MethodNotAllowed", "GET only");
            }
            JsonObject user = authenticate.apply(exchange);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            synchronized (lock) {
                if (path.equals("/data/server")) {
                    body = content(user, number(query, "reviewid"), number(query, "versionid"));
                    type = "application/octet-stream";
                } else if (path.equals("/document")) {
                    body = page(user, number(query, "r"), number(query, "v"), number(query, "p"), number(query, "s"));
                    type = "image/png";
                } else {
                    throw new ApiError("NotFound", "No such resource: " + path);
                }
            }
        } catch (ApiError e) {
            status = STATUS.getOrDefault(e.code, 400);
            type = "text/plain; charset=UTF-8";
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain; charset=UTF-8";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ReviewServer.send(exchange, status, type, body);
    }

    /** @return the version's content, if the user may see the review */
    private byte[] content(JsonObject user, int reviewId, int versionId) {
        entry(reviews.review(user, reviewId), versionId);
        byte[] content = materials.content(versionId);
        if (content == null) {
            throw new ApiError("NotFound", "Version " + versionId + " has no content: the file is deleted in it");
        }
        return content;
    }

    /** @return page (1 = the first) of the version at the scale (percent) as PNG */
    private byte[] page(JsonObject user, int reviewId, int versionId, int page, int scale) {
        JsonObject entry = entry(reviews.review(user, reviewId), versionId);
        if (scale < 10 || scale > 400) {
            throw new ApiError("InvalidInput", "The scale is a percentage from 10 to 400, e.g. 50, 100 or 200");
        }
        byte[] png = render(Materials.path(entry, Materials.version(entry, versionId)), content(user, reviewId, versionId),
                page, scale);
        if (png == null) {
            throw new ApiError("NotFound", "Version " + versionId + " has no page " + page);
        }
        return png;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static int number(Map<String, String> query, String name) {
        try {
            return Integer.parseInt(query.getOrDefault(name, ""));
        } catch (NumberFormatException e) {
            throw new ApiError("InvalidInput", "The parameter \"" + name + "\" must be a number");
        }
    }

    // ---- rendering ----

    /** @return the page (1 = the first) of the content as PNG, or null if it has no such page */
    static byte[] render(String path, byte[] content, int page, int scale) {
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(content));
        } catch (IOException e) {
            // Not an image that ImageIO reads: shown as text.
        }
        if (image != null) {
            if (page != 1) {
                return null;
            }
            int width = Math.max(1, image.getWidth() * scale / 100);
            int height = Math.max(1, image.getHeight() * scale / 100);
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
            return png(scaled);
        }

        List<String> lines = textLines(path, content);
        int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        if (page < 1 || page > pages) {
            return null;
        }
        int first = (page - 1) * LINES_PER_PAGE;
        List<String> shown = lines.subList(first, Math.min(lines.size(), first + LINES_PER_PAGE));

        Font font = new Font(Font.MONOSPACED, Font.PLAIN, Math.max(4, 12 * scale / 100));
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D probeGraphics = probe.createGraphics();
        FontMetrics metrics = probeGraphics.getFontMetrics(font);
        probeGraphics.dispose();
        int margin = Math.max(4, 16 * scale / 100);
        int lineHeight = metrics.getHeight();
        String header = path + "   page " + page + " of " + pages;
        int textWidth = Math.max(metrics.stringWidth(header), metrics.charWidth('m') * 86);
        for (String line : shown) {
            textWidth = Math.max(textWidth, metrics.stringWidth(String.format("%5d  ", 0) + line));
        }
        // Every page of a file has the same height, as paper would.
        BufferedImage pageImage = new BufferedImage(2 * margin + textWidth, 2 * margin + (LINES_PER_PAGE + 2) * lineHeight,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = pageImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
        g.setFont(font);
        int y = margin + metrics.getAscent();
        g.setColor(Color.GRAY);
        g.drawString(header, margin, y);
        y += 2 * lineHeight;
        for (int i = 0; i < shown.size(); i++) {
            String number = String.format("%5d  ", first + i + 1);
            g.setColor(Color.GRAY);
            g.drawString(number, margin, y);
            g.setColor(Color.BLACK);
            g.drawString(shown.get(i), margin + metrics.stringWidth(number), y);
            y += lineHeight;
        }
        g.dispose();
        return png(pageImage);
    }

    /**
     * @return the content's lines, tabs expanded and cut at {@value #MAX_COLUMNS} columns; for
     *         content that is not UTF-8 text, a note of what it is
     */
    private static List<String> textLines(String path, byte[] content) {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
        } catch (CharacterCodingException e) {
            text = null;
        }
        if (text == null || text.indexOf('\0') >= 0) {
            return Arrays.asList(path.substring(path.lastIndexOf('/') + 1), "",
                    "Binary content: " + content.length + " bytes, MD5 " + Materials.md5(content));
        }
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\r\n|\r|\n", -1)) {
            line = line.replace("\t", "    ");
            lines.add(line.length() > MAX_COLUMNS ? line.substring(0, MAX_COLUMNS) : line);
        }
        if (lines.size() > 1 && lines.get(lines.size() - 1).isEmpty()) {
            // The newline that ends the last line starts no line of its own.
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
