// Stand-in helper for outside services (the editor relay and the cloud account service), written
// for local testing of the plug-in. It is not the real service and holds everything in memory.
package standin.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.*;

/** A per-session job queue: callers queue a job and wait, the plug-in long-polls for it and hands the result back. */
public final class Jobs {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Job CLOSED = new Job("", "", null, null);

    public record Result(int status, JsonElement body) {}

    public static final class Job {
        final String id, method, actor; final JsonElement body;
        final CompletableFuture<Result> result = new CompletableFuture<>();
        Job(String id, String method, JsonElement body, String actor) { this.id = id; this.method = method; this.body = body; this.actor = actor; }
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id); json.addProperty("method", method);
            if (body != null && !body.isJsonNull()) json.add("body", body);
            if (actor != null) json.addProperty("actor", actor);
            return json;
        }
    }

    private final BlockingQueue<Job> queue = new LinkedBlockingQueue<>();
    private final Map<String, Job> pending = new ConcurrentHashMap<>();
    private volatile boolean closed;

    /** Queues a job and waits for its result: null on timeout, status 410 if the queue is closed meanwhile. */
    public Result call(String method, JsonElement body, String actor, long timeoutMillis) throws InterruptedException, ExecutionException {
        Job job = new Job(hex(16), method, body, actor);
        pending.put(job.id, job); queue.add(job);
        if (closed) close();
        try { return job.result.get(timeoutMillis, TimeUnit.MILLISECONDS); }
        catch (TimeoutException e) { return null; }
        finally { pending.remove(job.id); queue.remove(job); }
    }

    /** Waits up to timeoutMillis for the next job still waiting for a result; null if none. */
    public Job next(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; left > 0; left = deadline - System.currentTimeMillis()) {
            Job job = queue.poll(left, TimeUnit.MILLISECONDS);
            if (job == CLOSED) { queue.add(CLOSED); return null; }
            if (job == null || pending.containsKey(job.id)) return job;
        }
        return null;
    }

    /** Hands back a result; false if the job is unknown, timed out or already answered. */
    public boolean complete(String id, int status, JsonElement body) {
        Job job = id == null ? null : pending.remove(id);
        return job != null && job.result.complete(new Result(status, body));
    }

    /** Handles a posted result {"id", "status", "body"}: 200 {}, 410 for an unknown job, 400 if malformed. */
    public void handBack(HttpExchange exchange) throws IOException {
        JsonElement json = readJson(exchange);
        JsonElement status = json != null && json.isJsonObject() ? json.getAsJsonObject().get("status") : null;
        if (string(json, "id") == null || status == null || !status.isJsonPrimitive() || !status.getAsJsonPrimitive().isNumber()
                || status.getAsInt() < 200 || status.getAsInt() > 599) { send(exchange, 400, error("Expected {\"id\", \"status\", \"body\"}.")); return; }
        if (complete(string(json, "id"), status.getAsInt(), json.getAsJsonObject().get("body"))) send(exchange, 200, null);
        else send(exchange, 410, error("Unknown or already answered job."));
    }

    /** Answers a tester call with the plug-in's result, or 504 when it did not come in time. */
    public static void answer(HttpExchange exchange, Result result) throws IOException {
        if (result == null) send(exchange, 504, error("The plug-in did not answer in time."));
        else send(exchange, result.status(), result.body());
    }

    /** Fails every waiting call with 410 and wakes every poller. */
    public void close() {
        closed = true; queue.clear(); queue.add(CLOSED);
        for (Job job : pending.values()) job.result.complete(new Result(410, error("The session is gone.")));
    }

    // ---- small HTTP and JSON helpers shared by both stand-ins ----

    public interface Handler { void handle(HttpExchange exchange) throws Exception; }

    /** A running stand-in; port 0 at start picks a free port. */
    public record Running(HttpServer server, ExecutorService pool) {
        public int port() { return server.getAddress().getPort(); }
        public void stop() { server.stop(0); pool.shutdownNow(); }
    }

    public static Running serve(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            try { handler.handle(exchange); }
            catch (RuntimeException e) { trySend(exchange, 400, error("Malformed request.")); }
            catch (Exception e) { trySend(exchange, 500, error("Internal error.")); }
            finally { exchange.close(); }
        });
        server.start();
        return new Running(server, pool);
    }

    private static void trySend(HttpExchange exchange, int status, JsonElement body) {
        try { send(exchange, status, body); } catch (IOException ignored) { }
    }

    public static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body == null || body.isJsonNull() ? new JsonObject() : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        boolean empty = status == 204 || status == 304;
        exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) exchange.getResponseBody().write(bytes);
    }

    public static void sendText(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static JsonObject error(String message) { JsonObject json = new JsonObject(); json.addProperty("error", message); return json; }

    /** The request body as JSON, or null when empty; malformed JSON throws (answered with 400). */
    public static JsonElement readJson(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readNBytes(2 * 1024 * 1024 + 1);
        if (bytes.length > 2 * 1024 * 1024) throw new IllegalArgumentException("Body too large.");
        String text = new String(bytes, StandardCharsets.UTF_8);
        return text.isBlank() ? null : JsonParser.parseString(text);
    }

    /** A string member, or null when absent or not a string. */
    public static String string(JsonElement json, String name) {
        if (json == null || !json.isJsonObject()) return null;
        JsonElement value = json.getAsJsonObject().get(name);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }

    public static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    /** The decoded path segments, e.g. "/relay/sessions/x" gives [relay, sessions, x]. */
    public static String[] segments(HttpExchange exchange) {
        String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        if (path.isEmpty()) return new String[0];
        return Arrays.stream(path.split("/")).map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8)).toArray(String[]::new);
    }

    public static boolean same(String a, String b) {
        return a != null && b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    public static String hex(int bytes) { byte[] b = new byte[bytes]; RANDOM.nextBytes(b); return HexFormat.of().formatHex(b); }

    /** 32 random bytes as base64url without padding: 43 characters. */
    public static String key() { byte[] b = new byte[32]; RANDOM.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    public static String sha256Hex(String text) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
