package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the review server, which can't be had here: it speaks the protocol of the
 * plug-in's own JSON client and keeps its state in memory, loaded at start from a JSON data file.
 * It answers the login, the action items, the read operations of the review data and the edit of
 * a review's general information (see {@link Reviews}), the review commands ({@link ReviewCommands}),
 * the checklists and remote system links of a review ({@link ChecklistsAndLinks}), the lookups
 * of users and groups ({@link Directory}), the review files and their contents ({@link ReviewFiles},
 * also GET /data/server and GET /document), adding to reviews ({@link AddToReview}) and the review's
 * web page, GET /ui/review/R ({@link ReviewPage}).
 *
 * POST /json takes {"op", "args"} and answers {"result"} or {"error": {"code", "message"}};
 * every request names its user in the X-User header with X-Password or X-Ticket (a ticket that
 * the "login" operation gave). It serves on 127.0.0.1 only.
 *
 * Usage: ReviewServer [--port N] [--data file.json] [--https-port N --keystore file.p12] [--test-control]
 * (the keystore's password is "changeit"; stubs/run.sh makes a new self-signed one at each start).
 * With --test-control it also answers the test-only operations that set what no client command
 * can ("test.setReviewPhase" [reviewId, phase]; "test.setEditionFeatures" [{"multipleWorkflows":
 * bool}], what the next logins report); run-tests.sh starts it so, start.sh does not.
 */
public class ReviewServer {
    /** An operation's failure, reported to the client as {"error": {"code", "message"}}. */
    public static class ApiError extends RuntimeException {
        final String code;

        public ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One operation of the API. */
    public interface Operation {
        JsonElement run(JsonObject user, JsonArray args);
    }

    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Writes null members too: the wire schema sends "whyNotAllowedTo..." and the like as null. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final JsonObject data;
    private final Map<String, Operation> operations = new HashMap<>();
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private final ReviewFiles reviewFiles;
    private final ReviewPage reviewPage;
    /** Whether the test-only operations are answered. */
    private final boolean testControl;
    /** Whether login reports the edition feature of several review templates; only tests turn it on. */
    private boolean multipleWorkflows;

    public ReviewServer(JsonObject data, boolean testControl) {
        this.data = data;
        this.testControl = testControl;
        Reviews reviews = new Reviews(data);
        reviewPage = new ReviewPage(reviews);
        operations.put("login", (user, args) -> login(user));
        operations.put("reviewApi.utilitiesApi.saveAllandClose", (user, args) -> null);
        operations.put("userApi.getActionItems", (user, args) -> ActionItems.forUser(data, user.get("id").getAsInt()));
        operations.put("userApi.dismissCommitTodo", (user, args) -> {
            JsonArray dismissed = ActionItems.dismissedBy(reviews.review(user, args.get(0).getAsInt()));
            if (!dismissed.contains(user.get("id"))) {
                dismissed.add(user.get("id"));
            }
            return null;
        });
        operations.put("reviewApi.getClientSystemGlobals", (user, args) -> reviews.globals(user));
        operations.put("reviewApi.getReviewSummary", (user, args) -> reviews.summary(user, args.get(0).getAsInt(), object(args, 1)));
        operations.put("reviewApi.getReviewTemplates", (user, args) -> reviews.templates());
        operations.put("reviewApi.getGroups", (user, args) -> reviews.groups(user, args.get(0).getAsInt()));
        operations.put("reviewApi.getRemoteSystems", (user, args) -> reviews.remoteSystems());
        operations.put("commandsApi.editReview", (user, args) -> {
            reviews.edit(user, args.get(0).getAsInt(), args.get(1).getAsJsonObject());
            return null;
        });

        ReviewCommands commands = new ReviewCommands(data, reviews);
        command("commandsApi.cancelReview", (user, args) -> commands.cancel(user, args.get(0).getAsInt()));
        command("commandsApi.deleteReview", (user, args) -> commands.delete(user, args.get(0).getAsInt()));
        command("commandsApi.rejectReview", (user, args) -> commands.reject(user, args.get(0).getAsInt()));
        command("commandsApi.reopenReview", (user, args) -> commands.reopen(user, args.get(0).getAsInt()));
        command("commandsApi.finishReview", (user, args) -> commands.finish(user, args.get(0).getAsInt()));
        command("commandsApi.setParticipants", (user, args) -> commands.setParticipants(user, args.get(0).getAsInt(),
                array(args, 1), array(args, 2)));
        command("commandsApi.pokeParticipant", (user, args) -> commands.poke(user, args.get(0).getAsInt(), args.get(1).getAsInt()));
        command("commandsApi.takeReviewPoolSlot", (user, args) -> commands.takeReviewPoolSlot(user, args.get(0).getAsInt(),
                object(args, 1)));
        command("commandsApi.createComment", (user, args) -> commands.createComment(user, args.get(0).getAsInt(),
                object(args, 1), string(args, 2)));
        command("commandsApi.redactComment", (user, args) -> commands.redactComment(user, args.get(0).getAsInt(),
                args.get(1).getAsInt()));
        command("commandsApi.markConversationRead", (user, args) -> commands.markConversationRead(user, args.get(0).getAsInt(),
                object(args, 1)));
        command("commandsApi.acceptConversation", (user, args) -> commands.acceptConversation(user, args.get(0).getAsInt(),
                object(args, 1)));
        command("commandsApi.createDefect", (user, args) -> commands.createDefect(user, args.get(0).getAsInt(),
                object(args, 1), string(args, 2), object(args, 3)));
        command("commandsApi.editDefect", (user, args) -> commands.editDefect(user, integer(args, 0), args.get(1).getAsInt(),
                object(args, 2)));
        command("commandsApi.markDefectFixed", (user, args) -> commands.markDefectFixed(user, integer(args, 0),
                args.get(1).getAsInt()));
        command("commandsApi.markDefectOpen", (user, args) -> commands.markDefectOpen(user, integer(args, 0),
                args.get(1).getAsInt()));
        command("commandsApi.markDefectExternal", (user, args) -> commands.markDefectExternal(user, integer(args, 0),
                args.get(1).getAsInt(), string(args, 2)));
        command("commandsApi.markDefectNotExternal", (user, args) -> commands.markDefectNotExternal(user, integer(args, 0),
                args.get(1).getAsInt()));
        command("commandsApi.deleteDefect", (user, args) -> commands.deleteDefect(user, integer(args, 0), args.get(1).getAsInt()));

        ChecklistsAndLinks checklistsAndLinks = new ChecklistsAndLinks(data, reviews);
        command("reviewApi.addReviewChecklist", (user, args) -> checklistsAndLinks.addChecklist(user, args.get(0).getAsInt(),
                args.get(1).getAsInt()));
        command("reviewApi.removeReviewChecklist", (user, args) -> checklistsAndLinks.removeChecklist(user,
                args.get(0).getAsInt(), args.get(1).getAsInt()));
        command("reviewApi.setChecklistItemStatus", (user, args) -> checklistsAndLinks.setItemStatus(user,
                args.get(0).getAsInt(), args.get(1).getAsInt(), args.get(2).getAsBoolean()));
        command("reviewApi.addRemoteSystemLink", (user, args) -> checklistsAndLinks.addLink(user, args.get(0).getAsInt(),
                integer(args, 1), string(args, 2)));
        command("reviewApi.modifyRemoteSystems", (user, args) -> checklistsAndLinks.modifyLink(user, args.get(0).getAsInt(),
                integer(args, 1), string(args, 2)));

        Directory directory = new Directory(data, reviews);
        operations.put("reviewApi.participantsApi.getFilterParticipants",
                (user, args) -> directory.filterParticipants(request(args)));
        operations.put("reviewApi.participantsApi.getRecentParticipants",
                (user, args) -> directory.recentParticipants(user, request(args)));
        operations.put("systemAdminApi.usersApi.findLoginByUserId", (user, args) -> directory.findLogin(request(args)));

        Materials materials = new Materials(data);
        reviewFiles = new ReviewFiles(data, reviews, materials);
        operations.put("reviewApi.getReviewFile", (user, args) -> reviewFiles.reviewFile(user, args.get(0).getAsInt(),
                args.get(1).getAsInt()));
        AddToReview addToReview = new AddToReview(data, reviews, materials);
        operations.put("commandsApi.createReview", (user, args) -> addToReview.createReview(user, request(args)));
        command("commandsApi.addChangelists", (user, args) -> addToReview.addChangelists(user, args.get(0).getAsInt(),
                array(args, 1)));
        operations.put("reviewApi.utilitiesApi.findReviewById", (user, args) -> addToReview.findReviewById(user,
                args.get(0).getAsInt()));
        operations.put("reviewApi.utilitiesApi.getReviewsCanUploadChangelists",
                (user, args) -> addToReview.reviewsCanUploadChangelists(user, request(args)));
        operations.put("reviewApi.reviewMaterialsApi.getLocalFiles", (user, args) -> addToReview.localFiles(user,
                args.get(0).getAsInt(), string(args, 1)));
        command("reviewApi.reviewMaterialsApi.addFiles", (user, args) -> addToReview.addFiles(user, object(args, 0),
                array(args, 1)));
        operations.put("reviewApi.reviewMaterialsApi.getVersions", (user, args) -> addToReview.versions(user,
                args.get(0).getAsInt()));
        operations.put("systemAdminApi.systemApi.fileTypesApi.getBinaryFilePatterns",
                (user, args) -> AddToReview.binaryFilePatterns());

        if (testControl) {
            command("test.setReviewPhase", (user, args) -> reviews.review(user, args.get(0).getAsInt())
                    .addProperty("phase", args.get(1).getAsString()));
            command("test.setEditionFeatures", (user, args) -> multipleWorkflows = request(args).get("multipleWorkflows")
                    .getAsBoolean());
        }
    }

    /** One command of the API: it changes the data and answers null. */
    private interface Command {
        void run(JsonObject user, JsonArray args);
    }

    private void command(String op, Command command) {
        operations.put(op, (user, args) -> {
            command.run(user, args);
            return null;
        });
    }

    /** @return the argument, or null if it is null or not given */
    private static JsonElement arg(JsonArray args, int index) {
        return index < args.size() && !args.get(index).isJsonNull() ? args.get(index) : null;
    }

    private static Integer integer(JsonArray args, int index) {
        JsonElement arg = arg(args, index);
        return arg == null ? null : arg.getAsInt();
    }

    private static String string(JsonArray args, int index) {
        JsonElement arg = arg(args, index);
        return arg == null ? null : arg.getAsString();
    }

    private static JsonObject object(JsonArray args, int index) {
        JsonElement arg = arg(args, index);
        return arg == null ? null : arg.getAsJsonObject();
    }

    private static JsonArray array(JsonArray args, int index) {
        JsonElement arg = arg(args, index);
        return arg == null ? null : arg.getAsJsonArray();
    }

    /** @return the request object of an operation that takes one, empty if none was given */
    private static JsonObject request(JsonArray args) {
        JsonObject request = object(args, 0);
        return request == null ? new JsonObject() : request;
    }

    private JsonObject findUser(String login) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("login").getAsString().equals(login)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** A user as the client sees it: no password. */
    static JsonObject userInfo(JsonObject user) {
        JsonObject info = user.deepCopy();
        info.remove("password");
        return info;
    }

    private JsonElement login(JsonObject user) {
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, user.get("login").getAsString());
        JsonObject result = new JsonObject();
        result.addProperty("ticket", ticket);
        result.add("user", userInfo(user));
        // The stand-in has no licence of its own: it reports no paid edition feature, unless a test turned it on.
        result.addProperty("multipleWorkflows", multipleWorkflows);
        return result;
    }

    /** @return the user the request's credentials name, or an InvalidAuthentication error */
    private JsonObject authenticate(HttpExchange exchange) {
        String login = exchange.getRequestHeaders().getFirst("X-User");
        String password = exchange.getRequestHeaders().getFirst("X-Password");
        String ticket = exchange.getRequestHeaders().getFirst("X-Ticket");
        JsonObject user = login == null ? null : findUser(login);
        boolean valid = user != null && (ticket != null ? login.equals(tickets.get(ticket))
                : password != null && password.equals(user.get("password").getAsString()));
        if (!valid) {
            throw new ApiError("InvalidAuthentication", "Login failed: invalid user name, password or login ticket");
        }
        return user;
    }

    private synchronized JsonElement dispatch(JsonObject user, String op, JsonArray args) {
        Operation operation = operations.get(op);
        if (operation == null) {
            throw new ApiError("InternalError", "Unknown operation " + op);
        }
        return operation.run(user, args);
    }

    private void handleJson(HttpExchange exchange) throws IOException {
        JsonObject response = new JsonObject();
        try (Reader body = new java.io.InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject request = JsonParser.parseReader(body).getAsJsonObject();
            JsonObject user = authenticate(exchange);
            response.add("result", dispatch(user, request.get("op").getAsString(), request.getAsJsonArray("args")));
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            response.add("error", error);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject error = new JsonObject();
            error.addProperty("code", "InternalError");
            error.addProperty("message", String.valueOf(e));
            response.add("error", error);
        }
        send(exchange, 200, "application/json; charset=UTF-8", GSON.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void start(int port) throws IOException {
        serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** Serves HTTPS too, with the key and certificate of the PKCS12 keystore. */
    public void startHttps(int port, String keystore) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(server);
    }

    private void serve(HttpServer server) {
        server.createContext("/json", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                handleJson(exchange);
            } else {
                send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/data/server", exchange -> reviewFiles.serve(exchange, this, this::authenticate));
        server.createContext("/document", exchange -> reviewFiles.serve(exchange, this, this::authenticate));
        server.createContext("/ui/review/", exchange -> reviewPage.serve(exchange, this));
        server.start();
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = 8811;
        int httpsPort = 0;
        String dataFile = null;
        String keystore = null;
        boolean testControl = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--test-control")) {
                testControl = true;
            } else if (i + 1 == args.length) {
                break;
            } else if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--https-port")) {
                httpsPort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--keystore")) {
                keystore = args[++i];
            } else if (args[i].equals("--data")) {
                dataFile = args[++i];
            }
        }
        JsonObject data;
        try (InputStream in = dataFile != null ? Files.newInputStream(Paths.get(dataFile))
                : ReviewServer.class.getResourceAsStream("/data.json")) {
            data = JsonParser.parseReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        ReviewServer server = new ReviewServer(data, testControl);
        server.start(port);
        if (httpsPort != 0) {
            server.startHttps(httpsPort, keystore);
            System.out.println("Review server stand-in listening on https://127.0.0.1:" + httpsPort + "/");
        }
        System.out.println("Review server stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
