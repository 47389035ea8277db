/*
 * Stand-in for the two servers the SDKs call and that can't be had here: the music REST API
 * behind com.quamevio.sdk.api.ApiService, and the data-collection config endpoint. It keeps an
 * in-memory store seeded from stub-seed.json (mixes with tracks and tags, DJs, configs per app) and
 * does the work on it: users are created by registration and logins are checked against them;
 * favourites, ratings, comments and play logs are kept and the stats computed from them; the config
 * endpoint serves the stored config of the app asked for (404 for an unknown app). API requests
 * without Basic credentials get 401. It runs in-process on a free localhost port.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class StubServer {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final Gson gson = new Gson();
    public final Map<String, JsonObject> mixes = new LinkedHashMap<>();
    public final Map<String, JsonObject> djs = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final List<Map<String, String>> comments = new ArrayList<>();
    public final List<Map<String, String>> playLogs = new ArrayList<>();
    /** The data-collection config per app id, and the query of each config request. */
    public final Map<String, JsonObject> configs = new LinkedHashMap<>();
    public final List<Map<String, String>> configRequests = new ArrayList<>();
    private int nextUserId = 100;

    public StubServer() throws IOException {
        JsonObject seed = new JsonParser().parse(new InputStreamReader(
                StubServer.class.getResourceAsStream("/stub-seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement mix : seed.getAsJsonArray("mixes")) {
            mixes.put(text(mix.getAsJsonObject(), "mix_id"), mix.getAsJsonObject());
        }
        for (JsonElement dj : seed.getAsJsonArray("djs")) {
            djs.put(text(dj.getAsJsonObject(), "djId"), dj.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> config : seed.getAsJsonObject("configs").entrySet()) {
            configs.put(config.getKey(), config.getValue().getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handleApi);
        server.createContext("/config", this::handleConfig);
        server.start();
        for (JsonObject mix : mixes.values()) {
            mix.addProperty("mix_file", baseUrl() + text(mix, "mix_file"));
            mix.addProperty("mix_stream_file", baseUrl() + text(mix, "mix_stream_file"));
        }
    }

    private String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Base URL of the music API. */
    public String apiUrl() {
        return baseUrl() + "api/";
    }

    /** The data-collection config endpoint. */
    public String configUrl() {
        return baseUrl() + "config";
    }

    public void stop() {
        server.stop(0);
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                reply(exchange, 401, error("Missing credentials"));
                return;
            }
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String call = exchange.getRequestURI().getPath().substring("/api/".length());
            if (call.equals("play_log_batch")) {
                for (JsonElement log : new JsonParser().parse(body).getAsJsonArray()) {
                    Map<String, String> entry = new HashMap<>();
                    log.getAsJsonObject().entrySet().forEach(e -> entry.put(e.getKey(), e.getValue().getAsString()));
                    logPlay(entry);
                }
                reply(exchange, 200, new JsonObject());
                return;
            }
            params.putAll(parse(body));
            synchronized (this) {
                JsonElement answer = answer(call, params);
                if (answer instanceof JsonObject && ((JsonObject) answer).has("status")) {
                    reply(exchange, ((JsonObject) answer).remove("status").getAsInt(), answer);
                } else {
                    reply(exchange, 200, answer);
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /** Serves the stored config of the app the request names; it must name a user too. */
    private synchronized void handleConfig(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        configRequests.add(params);
        if (params.get("user_id") == null) {
            reply(exchange, 400, error("user_id is required"));
        } else if (!configs.containsKey(params.get("app_id"))) {
            reply(exchange, 404, error("Unknown app"));
        } else {
            reply(exchange, 200, configs.get(params.get("app_id")));
        }
    }

    private JsonElement answer(String call, Map<String, String> p) {
        switch (call) {
            case "mix_checksums": {
                LocalDate since = LocalDate.parse(p.get("modified_date"), DATE);
                JsonObject answer = new JsonObject();
                answer.add("updatedMixes", gson.toJsonTree(mixes.values().stream()
                        .filter(m -> LocalDate.parse(text(m, "modified_date"), DATE).isAfter(since))
                        .map(m -> text(m, "mix_id")).collect(Collectors.toList())));
                return answer;
            }
            case "mix_info":
            case "mix_tags": {
                // Ids were named and none of them is known: refused, as for an unknown user.
                JsonObject answer = byIds(mixes, p.get("mix_id"),
                        m -> call.equals("mix_info") ? m : m.get("user_tags"));
                boolean named = p.get("mix_id") != null && !p.get("mix_id").isEmpty();
                return named && answer.size() == 0 ? notFound("Unknown mix") : answer;
            }
            case "mix_stats": {
                JsonObject answer = new JsonObject();
                for (JsonObject mix : sorted(p.get("sortby"))) {
                    if (p.get("mix_id") == null || p.get("mix_id").equals(text(mix, "mix_id"))) {
                        answer.add(text(mix, "mix_id"), stats(mix));
                    }
                }
                return answer;
            }
            case "existing_mix_ids":
                return ids("mix_id", sorted(p.get("sortby")).stream()
                        .filter(m -> p.get("mix_dj_id") == null || p.get("mix_dj_id").equals(text(m, "mix_dj_id")))
                        .map(m -> text(m, "mix_id")).collect(Collectors.toList()));
            case "existing_djs":
                return ids("djId", new ArrayList<>(djs.keySet()));
            case "dj_info":
                return byIds(djs, p.get("dj_id"), d -> d);
            case "recommendations":
                return recommendations(p);
            case "user_registration":
                return register(p);
            case "user_login": {
                JsonObject answer = new JsonObject();
                answer.addProperty("user_id", users.values().stream()
                        .filter(u -> text(u, "username").equals(p.get("username"))
                                && text(u, "external_user_id").equals(p.get("external_user_id")))
                        .map(u -> text(u, "user_id")).findFirst().orElse("0"));
                return answer;
            }
            case "user_info":
                return users.containsKey(p.get("user_id")) ? users.get(p.get("user_id")) : notFound("Unknown user");
            case "upgrade_user":
            case "downgrade_user":
                return subscription(call.startsWith("upgrade"), p);
            case "mix_access":
                return mixAccess(p);
            case "mix_comment": {
                if (!mixes.containsKey(p.get("mix_id")) || !users.containsKey(p.get("user_id"))) {
                    return notFound("Unknown mix or user");
                }
                p.put("comment_number", String.valueOf(comments.size() + 1));
                comments.add(p);
                JsonObject answer = new JsonObject();
                answer.addProperty("comment_number", p.get("comment_number"));
                return answer;
            }
            case "mix_rating": {
                JsonObject mix = mixes.get(p.get("mix_id"));
                int rating = Integer.parseInt(p.get("rating"));
                if (mix == null || rating < 1 || rating > 5) {
                    return mix == null ? notFound("Unknown mix") : bad("Rating must be 1 to 5");
                }
                int votes = Integer.parseInt(text(mix, "number_votes"));
                double average = (Double.parseDouble(text(mix, "mix_rating")) * votes + rating) / (votes + 1);
                mix.addProperty("mix_rating", String.valueOf(average));
                mix.addProperty("number_votes", String.valueOf(votes + 1));
                return stats(mix);
            }
            case "play_log":
                return logPlay(p);
            default:
                return notFound("No such call: " + call);
        }
    }

    private JsonObject register(Map<String, String> p) {
        if (p.get("username") == null || p.get("external_user_id") == null) {
            return bad("username and external_user_id are required");
        }
        String now = LocalDateTime.now().format(DATE_TIME);
        JsonObject user = new JsonObject();
        p.forEach(user::addProperty);
        user.addProperty("user_id", String.valueOf(nextUserId++));
        user.addProperty("register_date", now);
        user.addProperty("last_visit_date", now);
        user.addProperty("start_date", LocalDate.now().format(DATE));
        user.addProperty("expire_date", LocalDate.now().format(DATE));
        user.addProperty("sub_months", "0");
        user.addProperty("subscription_downloads", "");
        user.addProperty("user_token", Integer.toHexString((p.get("username") + now).hashCode()));
        users.put(text(user, "user_id"), user);
        return user;
    }

    private JsonObject subscription(boolean upgrade, Map<String, String> p) {
        JsonObject user = users.get(p.get("user_id"));
        if (user == null) {
            return notFound("Unknown user");
        }
        user.addProperty("subscription_id", p.get("subscription_id"));
        user.addProperty("pay_source", p.get("pay_source"));
        JsonObject answer = new JsonObject();
        answer.addProperty("user_id", text(user, "user_id"));
        answer.addProperty("subscription_id", p.get("subscription_id"));
        if (upgrade) {
            int months = Integer.parseInt(p.get("months"));
            LocalDate start = LocalDate.parse(p.get("pay_date"), DateTimeFormatter.ofPattern("MM-dd-yy"));
            user.addProperty("sub_months", String.valueOf(months));
            user.addProperty("start_date", start.format(DATE));
            user.addProperty("expire_date", start.plusMonths(months).format(DATE));
            answer.addProperty("expire_date", text(user, "expire_date"));
        } else {
            answer.addProperty("code", "200");
        }
        return answer;
    }

    private JsonObject mixAccess(Map<String, String> p) {
        JsonObject user = users.get(p.get("user_id"));
        JsonObject mix = mixes.get(p.get("mix_id"));
        if (user == null || mix == null) {
            return notFound("Unknown mix or user");
        }
        Set<String> favorites = new LinkedHashSet<>(Arrays.asList(text(user, "subscription_downloads").split(",")));
        favorites.remove("");
        if ("remove".equals(p.get("action"))) {
            favorites.remove(p.get("mix_id"));
        } else if (favorites.add(p.get("mix_id"))) {
            mix.addProperty("mix_downloads", String.valueOf(Integer.parseInt(text(mix, "mix_downloads")) + 1));
        }
        user.addProperty("subscription_downloads", String.join(",", favorites));
        JsonObject answer = new JsonObject();
        answer.addProperty("user_id", text(user, "user_id"));
        answer.addProperty("subscription_downloads", text(user, "subscription_downloads"));
        return answer;
    }

    private synchronized JsonObject logPlay(Map<String, String> log) {
        JsonObject mix = mixes.get(log.get("mix_id"));
        if (mix == null) {
            return notFound("Unknown mix");
        }
        playLogs.add(log);
        mix.addProperty("weekly_plays", String.valueOf(Integer.parseInt(text(mix, "weekly_plays")) + 1));
        return new JsonObject();
    }

    /**
     * Mixes ranked by the weight of the tags they share with the given mix, or with the user's
     * favourites; the mix itself and the favourites are left out.
     */
    private JsonObject recommendations(Map<String, String> p) {
        Set<String> basis = new LinkedHashSet<>();
        if (p.get("mix_id") != null) {
            basis.add(p.get("mix_id"));
        }
        if (p.get("user_id") != null) {
            JsonObject user = users.get(p.get("user_id"));
            if (user == null) {
                return notFound("Unknown user");
            }
            basis.addAll(Arrays.asList(text(user, "subscription_downloads").split(",")));
        }
        Map<String, Integer> wanted = new HashMap<>();
        basis.stream().filter(mixes::containsKey).forEach(id -> tags(mixes.get(id)).forEach(wanted::put));
        Map<String, Integer> scores = new HashMap<>();
        for (JsonObject mix : mixes.values()) {
            int score = tags(mix).entrySet().stream().filter(t -> wanted.containsKey(t.getKey()))
                    .mapToInt(t -> Math.min(t.getValue(), wanted.get(t.getKey()))).sum();
            if (score > 0 && !basis.contains(text(mix, "mix_id"))) {
                scores.put(text(mix, "mix_id"), score);
            }
        }
        int count = p.get("num_mixes") != null ? Integer.parseInt(p.get("num_mixes")) : scores.size();
        return ids("mix_id", scores.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(count).map(Map.Entry::getKey).collect(Collectors.toList()));
    }

    private Map<String, Integer> tags(JsonObject mix) {
        Map<String, Integer> tags = new HashMap<>();
        for (JsonElement tag : mix.getAsJsonArray("user_tags")) {
            tags.put(text(tag.getAsJsonObject(), "tag"), Integer.parseInt(text(tag.getAsJsonObject(), "weight")));
        }
        return tags;
    }

    private List<JsonObject> sorted(String sortBy) {
        List<JsonObject> list = new ArrayList<>(mixes.values());
        if (sortBy != null && stats(list.get(0)).has(sortBy)) {
            list.sort(Comparator.comparingDouble((JsonObject m) -> stats(m).get(sortBy).getAsDouble()).reversed());
        }
        return list;
    }

    private JsonObject stats(JsonObject mix) {
        JsonObject stats = new JsonObject();
        stats.addProperty("content_id", text(mix, "mix_id"));
        stats.addProperty("rating", Double.parseDouble(text(mix, "mix_rating")));
        stats.addProperty("number_votes", Integer.parseInt(text(mix, "number_votes")));
        stats.addProperty("downloads", Integer.parseInt(text(mix, "mix_downloads")));
        stats.addProperty("weekly_plays", Integer.parseInt(text(mix, "weekly_plays")));
        return stats;
    }

    /** The entries named by a pipe-joined id list (all when none is given), keyed by id. */
    private JsonObject byIds(Map<String, JsonObject> store, String ids,
                             java.util.function.Function<JsonObject, JsonElement> part) {
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, JsonObject> entry : store.entrySet()) {
            if (ids == null || ids.isEmpty() || Arrays.asList(ids.split("\\|")).contains(entry.getKey())) {
                answer.add(entry.getKey(), part.apply(entry.getValue()));
            }
        }
        return answer;
    }

    private static JsonObject ids(String key, List<String> ids) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, String.join(",", ids));
        return answer;
    }

    static String text(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    static JsonObject notFound(String message) {
        JsonObject error = error(message);
        error.addProperty("status", 404);
        return error;
    }

    private static JsonObject bad(String message) {
        JsonObject error = error(message);
        error.addProperty("status", 400);
        return error;
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static void reply(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
