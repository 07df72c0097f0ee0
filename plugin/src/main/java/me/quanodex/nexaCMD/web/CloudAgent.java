/*
 * Keeps this server linked to a remote workspace over HTTP. pair trades a code and the server id
 * for a 43-character key saved in cloud.json, and a worker on virtual threads then long-polls with
 * that key as bearer token. Each poll reply refreshes the early-access flag and may carry a job,
 * which is answered through the Bridge and posted back with an HTTP-like status. The volatile key,
 * flag and worker future are shared between callers and the loop: start and stop swap the single
 * poll task, and pair and unlink stop it before they change the key or the file. close marks the
 * agent closed so no later start takes effect, then shuts the executor and the client.
 */
package me.quanodex.nexaCMD.web;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import me.quanodex.nexaCMD.lib.gson.JsonObject;
import me.quanodex.nexaCMD.lib.gson.JsonParseException;
import me.quanodex.nexaCMD.model.Policy;
import me.quanodex.nexaCMD.model.PolicyEngine;
import me.quanodex.nexaCMD.storage.PolicyStore;

/**
 * Pairs this server with a cloud account and keeps one long poll open while it is linked. Each
 * poll reply says whether the account has early access and may carry a job: GET reads the server
 * state, PUT saves a policy through the Bridge. The link key is kept in cloud.json in the data
 * folder.
 */
public final class CloudAgent implements AutoCloseable {
    /** The ryocmd.cloud-origin system property points the agent at another service, such as a local stand-in. */
    private final String origin = System.getProperty("ryocmd.cloud-origin", RelayClient.OFFICIAL_ORIGIN);
    private final Path file; private final Path identity; private final Bridge bridge; private final Logger logger;
    /**
     * Redirects are never followed, so a 3xx reply is not chased and counts as a failure in
     * request; the 8-second limit covers connecting only, while each request sets its own
     * 25-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * Pairing and the poll loop both run on this executor; shutdownNow in close interrupts them.
     */
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Null means not linked; poll, earlyAccess() and the public calls read it from different
     * threads without locks, hence volatile.
     */
    private volatile String key;
    private volatile boolean earlyAccess;
    private volatile boolean closed;
    /**
     * The one running poll task, replaced by start and cancelled by stop.
     */
    private volatile Future<?> worker;

    /** What the cloud may do on this server. */
    public interface Bridge {
        Object state() throws Exception;
        void save(Policy candidate, String actor) throws Exception;
    }

    public CloudAgent(Path data, Bridge bridge, Logger logger) throws IOException {
        this.file = data.resolve("cloud.json"); this.identity = data.resolve("server-id.txt"); this.bridge = bridge; this.logger = logger;
        // A key saved by an earlier pairing resumes polling at once, and its format is not
        // rechecked here as it is in pair. A file without a key, or an empty file that Gson parses
        // to null, leaves the agent unlinked.
        if (Files.exists(file)) { JsonObject saved = PolicyStore.JSON.fromJson(Files.readString(file), JsonObject.class); if (saved != null && saved.has("key")) { key = saved.get("key").getAsString(); start(); } }
    }

    /** True only while the linked account was last reported to have early access. */
    public boolean earlyAccess() { return key != null && earlyAccess; }

    /** Exchanges a pairing code for a link key; fails when the cloud refuses the code. */
    public CompletableFuture<Void> pair(String code) {
        // Any failure, such as a network error, a missing server-id.txt or a reply without a key,
        // completes the returned future exceptionally, wrapped in CompletionException.
        return CompletableFuture.runAsync(() -> {
            try {
                // No bearer is sent yet: the pairing code and the trimmed contents of
                // server-id.txt are the credentials.
                JsonObject linked = request("POST", "/cloud/pair", null, Map.of("code", code, "server", Files.readString(identity).trim()));
                String next = linked.get("key").getAsString();
                // The key must be 43 characters from the URL-safe base64 alphabet. Anything else
                // is refused before stop runs, so a bad reply leaves the current key, file and
                // poll loop untouched.
                if (!next.matches("[A-Za-z0-9_-]{43}")) throw new IllegalStateException("Invalid cloud response.");
                // The old poll is interrupted before the new key is written and published; start
                // then launches one loop that uses the new key.
                stop(); Files.writeString(file, PolicyStore.JSON.toJson(Map.of("key", next)));
                key = next; earlyAccess = linked.has("earlyAccess") && linked.get("earlyAccess").getAsBoolean(); start();
            } catch (Exception error) { throw new CompletionException(error); }
        }, workers);
    }

    /** Forgets the link here and tells the cloud; the cloud's answer is not awaited. */
    public void unlink() throws IOException {
        // The old key is captured first because it is the bearer of the DELETE. Local state is
        // cleared before the cloud is told, so unlinking completes even when the cloud cannot be
        // reached.
        String old = key; stop(); key = null; earlyAccess = false; Files.deleteIfExists(file);
        // This is skipped once close has terminated the client, and exceptionally swallows any
        // send failure.
        if (old != null && !http.isTerminated()) http.sendAsync(HttpRequest.newBuilder(URI.create(origin + "/cloud/link")).timeout(Duration.ofSeconds(5)).header("Authorization", "Bearer " + old).DELETE().build(), HttpResponse.BodyHandlers.discarding()).exceptionally(error -> null);
    }

    /**
     * After close this does nothing, so a pairing that completes late starts no loop.
     */
    private void start() { if (!closed) worker = workers.submit(this::poll); }
    /**
     * cancel(true) interrupts the loop thread; the interrupt ends the while condition, the sleep
     * or the blocking send.
     */
    private void stop() { Future<?> current = worker; if (current != null) current.cancel(true); worker = null; }

    /** A 401 means the cloud dropped the link; other failures back off up to 30 seconds and retry. */
    private void poll() {
        // Counts consecutive failed rounds and resets on any successful poll, so the waits grow 1
        // s, 2 s, 3 s and stay at 30 s from the 30th failure on.
        int failures = 0;
        // The loop ends when the agent closes, when the key is cleared by unlink or a 401, or when
        // stop interrupts the thread.
        try { while (!closed && key != null && !Thread.currentThread().isInterrupted()) {
            // The key is read once per round, so the poll and its result post share one bearer
            // even if pair or unlink changes the field in between.
            String current = key;
            try {
                JsonObject reply = request("GET", "/cloud/poll", current, null); failures = 0;
                earlyAccess = reply.has("earlyAccess") && reply.get("earlyAccess").getAsBoolean();
                // A reply without a job polls again at once, with no delay.
                if (!reply.has("job")) continue;
                JsonObject job = reply.getAsJsonObject("job"); String id = job.get("id").getAsString();
                // Job errors are turned into a status and a body here, so a result is still posted
                // and the outer catches see only transport failures.
                int status; Object body;
                try {
                    String method = job.get("method").getAsString();
                    if (method.equals("GET")) { status = 200; body = bridge.state(); }
                    else if (method.equals("PUT")) {
                        // The body is parsed from the JSON tree and validated before the Bridge
                        // sees it; malformed JSON raises JsonParseException, which is answered 400
                        // below.
                        Policy policy = PolicyStore.JSON.fromJson(job.get("body"), Policy.class); PolicyEngine.validate(policy);
                        // The reply body is the state read after the save. The actor defaults to
                        // "Cloud workspace" when the job names none.
                        bridge.save(policy, job.has("actor") ? job.get("actor").getAsString() : "Cloud workspace"); status = 200; body = bridge.state();
                    } else throw new IllegalArgumentException("Unsupported method.");
                } catch (Exception error) {
                    // A Bridge failure wrapped in ExecutionException is unwrapped, so the status
                    // is chosen by its cause.
                    Throwable cause = error instanceof ExecutionException ? error.getCause() : error;
                    // Conflict gives 409, IllegalArgumentException or JsonParseException gives
                    // 400, and anything else 500. For example, a job whose method is DELETE
                    // reaches the else branch and is answered 400 with "Unsupported method.".
                    status = cause instanceof EditorBridge.Conflict ? 409 : cause instanceof IllegalArgumentException || cause instanceof JsonParseException ? 400 : 500;
                    // A 500 hides the exception text behind a fixed message; a 400 or 409 passes
                    // on the cause's message, or "Invalid request." when it has none.
                    body = Map.of("error", status == 500 ? "Could not confirm the changes. Reload the current server state." : Objects.toString(cause.getMessage(), "Invalid request."));
                }
                // Failed jobs are posted too. If this post fails, the job is not sent again and
                // the loop backs off as for any other failure.
                request("POST", "/cloud/results", current, Map.of("id", id, "status", status, "body", body));
            } catch (CloudException error) {
                // A 401 drops the link locally, without the DELETE that unlink sends, and leaves
                // the loop; any other status backs off and retries.
                if (error.status == 401) { key = null; earlyAccess = false; Files.deleteIfExists(file); logger.warning("The cloud workspace no longer accepts this server. Pair it again with /ryocmd cloud <code>."); break; }
                // For example, the third failure in a row waits 3 s.
                Thread.sleep(Math.min(30_000L, ++failures * 1000L));
            } catch (IOException error) { Thread.sleep(Math.min(30_000L, ++failures * 1000L)); }
        } } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        catch (Exception error) { logger.warning("The cloud workspace connection ended: " + error.getMessage()); }
    }

    /**
     * Sends one JSON exchange. A null body sends no body and no Content-Type; a non-2xx status
     * throws CloudException; a body longer than 2 Mi characters, counted after it has been read in
     * full, throws IllegalArgumentException.
     */
    private JsonObject request(String method, String path, String bearer, Object body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(origin + path)).timeout(Duration.ofSeconds(25));
        if (bearer != null) builder.header("Authorization", "Bearer " + bearer);
        if (body != null) builder.header("Content-Type", "application/json");
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(PolicyStore.JSON.toJson(body));
        HttpResponse<String> response = http.send(builder.method(method, publisher).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() < 200 || response.statusCode() >= 300) throw new CloudException(response.statusCode());
        if (response.body().length() > 2 * 1024 * 1024) throw new IllegalArgumentException("Cloud response is too large.");
        JsonObject parsed = PolicyStore.JSON.fromJson(response.body(), JsonObject.class);
        // Gson gives null for an empty body. Returning an empty object lets poll call has()
        // without a null check, while pair's get("key") then fails.
        return parsed == null ? new JsonObject() : parsed;
    }

    /**
     * Carries the HTTP status so that poll can tell a 401 from other refusals.
     */
    private static final class CloudException extends Exception {
        final int status; CloudException(int status) { super("Cloud HTTP " + status); this.status = status; }
    }

    /**
     * closed is set first so the loop condition and start both see it; shutdownNow then interrupts
     * the pool's threads and aborts the client's in-flight exchanges.
     */
    @Override public void close() { closed = true; stop(); workers.shutdownNow(); http.shutdownNow(); }
}
