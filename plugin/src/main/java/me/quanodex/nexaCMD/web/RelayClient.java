/*
 * Links an editor session to a remote relay over HTTPS and answers the relay's queued jobs on the
 * server's behalf. open sends only a hash of the session token, registers a relay session, and
 * starts one virtual-thread poll loop per token; the raw token goes only into the returned link
 * after "#token=". poll fetches jobs, sends GET, POST and PUT to the EditorBridge, and posts each
 * result back with an HTTP status. Connections are tracked by token so that revokeOwner, revokeAll
 * and close can cancel workers, revoke local sessions and ask the relay to delete its side.
 */
package me.quanodex.nexaCMD.web;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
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

public final class RelayClient implements AutoCloseable {
    public static final String OFFICIAL_ORIGIN = "https://203.0.113.10:8445";
    /** The ryocmd.relay-origin system property points the client at another relay, such as a local stand-in. */
    private final String origin = System.getProperty("ryocmd.relay-origin", OFFICIAL_ORIGIN);
    private final Sessions sessions; private final EditorBridge bridge; private final Logger logger;
    /**
     * Redirects are never followed, so requests and the bearer key go only to the configured
     * origin.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).build();
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * The map is keyed by the raw session token, so each token has at most one live connection.
     */
    private final ConcurrentMap<String, Connection> connections = new ConcurrentHashMap<>();
    /**
     * The flag is volatile so poll loops and pending opens see close without any locking.
     */
    private volatile boolean closed;

    /**
     * token is the local session token, while id and key come from the relay. worker is assigned
     * after submission, so revocation code must allow it to be null.
     */
    private static final class Connection { final String token, id, key, owner; volatile Future<?> worker; Connection(String token, String id, String key, String owner) { this.token=token; this.id=id; this.key=key; this.owner=owner; } }

    public RelayClient(Sessions sessions, EditorBridge bridge, Logger logger) { this.sessions = sessions; this.bridge = bridge; this.logger = logger; }
    public String origin() { return origin; }

    public CompletableFuture<String> open(String token) {
        return CompletableFuture.supplyAsync(() -> {
            Connection connection = null;
            try {
                Sessions.Session session = sessions.get(token);
                if (closed || session == null || !bridge.authorized(session)) throw new IllegalStateException("This session is no longer valid.");
                String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
                JsonObject created = request("POST", "/relay/sessions", null, Map.of("tokenHash", hash, "expiresAt", session.expiresAt().getEpochSecond()));
                String id = created.get("id").getAsString(), key = created.get("key").getAsString();
                // The id must be 32 lowercase hex characters and the key 43 base64url characters.
                // Any other shape aborts the connection.
                if (!id.matches("[a-f0-9]{32}") || !key.matches("[A-Za-z0-9_-]{43}")) throw new IllegalStateException("Invalid relay response.");
                connection = new Connection(token, id, key, session.owner());
                // The session is checked again after the network round trip, since it may have
                // expired or been revoked in the meantime.
                if (closed || sessions.get(token) == null || !bridge.authorized(session)) throw new IllegalStateException("This session is no longer valid.");
                // active is an effectively final copy of connection so that the lambda can capture
                // it.
                connections.put(token, connection); Connection active = connection; connection.worker = workers.submit(() -> poll(active));
                return origin + "/#token=" + token;
            } catch (Exception error) {
                // Every failure removes the relay session if one was created and revokes the local
                // token. The caller then sees only a generic message.
                if (connection != null) disconnect(connection);
                sessions.revoke(token);
                throw new CompletionException(new IllegalStateException("Could not connect to the official website. Check outbound HTTPS and try /nexacmd editor again."));
            }
        }, workers);
    }

    private void poll(Connection connection) {
        int failures = 0;
        // The loop ends on close, on interruption, when the session is gone, or when authorization
        // is lost.
        try { while (!closed && sessions.get(connection.token) != null && !Thread.currentThread().isInterrupted()) {
            Sessions.Session session = sessions.get(connection.token);
            if (session == null || !bridge.authorized(session)) break;
            try {
                JsonObject job = request("GET", "/relay/sessions/" + connection.id + "/poll", connection.key, null);
                // A successful fetch resets the failure count. A reply without an id means no job
                // is waiting, so polling continues at once.
                failures = 0; if (!job.has("id")) continue;
                String id = job.get("id").getAsString(); if (!id.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid job.");
                int status; Object body;
                try {
                    session = sessions.get(connection.token);
                    // Authorization is checked again for each job, because the session may have
                    // been revoked while the poll was waiting.
                    if (session == null || !bridge.authorized(session)) {
                        status = 401;
                        body = Map.of("error", "Your access has expired.");
                    } else {
                        String method = job.get("method").getAsString();
                        if (method.equals("GET")) { status = 200; body = bridge.state(session); }
                        else if (method.equals("POST")) { status = 200; body = bridge.query(job.getAsJsonObject("body"), session); }
                        else if (method.equals("PUT")) {
                            Policy policy = PolicyStore.JSON.fromJson(job.get("body"), Policy.class); PolicyEngine.validate(policy);
                            status = 200; body = bridge.save(policy, session);
                        } else throw new IllegalArgumentException("Unsupported method.");
                    }
                } catch (Exception error) {
                    Throwable cause = error instanceof ExecutionException ? error.getCause() : error;
                    // Conflict maps to 409, IllegalArgumentException and JSON parse errors to 400,
                    // and everything else to 500. Only a 500 hides the exception message behind a
                    // fixed text.
                    status = cause instanceof EditorBridge.Conflict ? 409 : cause instanceof IllegalArgumentException || cause instanceof JsonParseException ? 400 : 500;
                    body = Map.of("error", status == 500 ? "Could not confirm the changes. Reload the current server state." : Objects.toString(cause.getMessage(), "Invalid request."));
                }
                try { request("POST", "/relay/sessions/" + connection.id + "/results", connection.key, Map.of("id", id, "status", status, "body", body)); }
                catch (RelayException error) { if (error.status != 410) throw error; }
            } catch (RelayException error) {
                // A 401 or 404 ends the loop. Otherwise the nth consecutive failure sleeps n
                // seconds, capped at 5, so the loop waits 1, 2, 3 and 4 seconds and stops on the
                // fifth failure.
                if (error.status == 401 || error.status == 404 || ++failures >= 5) break;
                Thread.sleep(Math.min(5000L, failures * 1000L));
            } catch (IOException error) { if (++failures >= 5) break; Thread.sleep(Math.min(5000L, failures * 1000L)); }
        } } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        catch (Exception error) { logger.warning("An editor relay session ended. Create a new link with /nexacmd editor."); }
        finally { sessions.revoke(connection.token); disconnect(connection); }
    }

    /**
     * A status outside 200 to 299 throws RelayException carrying the status. A body longer than 2
     * Mi characters is rejected before parsing.
     */
    private JsonObject request(String method, String path, String key, Object body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(origin + path)).timeout(Duration.ofSeconds(25));
        if (key != null) builder.header("Authorization", "Bearer " + key);
        if (body != null) builder.header("Content-Type", "application/json");
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(PolicyStore.JSON.toJson(body));
        HttpResponse<String> response = http.send(builder.method(method, publisher).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() < 200 || response.statusCode() >= 300) throw new RelayException(response.statusCode());
        if (response.body().length() > 2 * 1024 * 1024) throw new IllegalArgumentException("Relay response is too large.");
        return PolicyStore.JSON.fromJson(response.body(), JsonObject.class);
    }

    private static final class RelayException extends Exception {
        final int status; RelayException(int status) { super("Relay HTTP " + status); this.status = status; }
    }

    private void disconnect(Connection connection) {
        // The two-argument remove deletes the entry only if it still maps to this connection
        // object.
        connections.remove(connection.token, connection);
        // The delete request is sent asynchronously and its errors are discarded. It is skipped
        // once the HTTP client has terminated.
        if (!http.isTerminated()) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(origin + "/relay/sessions/" + connection.id)).timeout(Duration.ofSeconds(5)).header("Authorization", "Bearer " + connection.key).DELETE().build();
            http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).exceptionally(error -> null);
        }
    }
    public void revokeOwner(String owner) { for (Connection c : connections.values()) if (c.owner.equals(owner)) { sessions.revoke(c.token); if (c.worker != null) c.worker.cancel(true); disconnect(c); } }
    public void revokeAll() { for (Connection c : connections.values()) { sessions.revoke(c.token); if (c.worker != null) c.worker.cancel(true); disconnect(c); } }
    @Override public void close() {
        closed = true;
        // closed is set first so loops and opens stop. revokeAll then runs while the HTTP client
        // is still alive, so its delete requests can go out. Finally the client gets up to 2
        // seconds to finish before it is forced down.
        revokeAll(); workers.shutdownNow(); http.shutdown();
        try { if (!http.awaitTermination(Duration.ofSeconds(2))) http.shutdownNow(); } catch (InterruptedException error) { http.shutdownNow(); Thread.currentThread().interrupt(); }
    }
}
