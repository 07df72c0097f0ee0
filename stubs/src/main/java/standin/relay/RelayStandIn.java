// Stand-in for the outside editor relay service, written for local testing of the plug-in.
// It is not the real relay: everything is kept in memory and it only listens on 127.0.0.1.
package standin.relay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import standin.web.Jobs;

/**
 * The plug-in registers sessions (POST /relay/sessions), long-polls them for jobs and posts results.
 * The person testing plays the browser editor through POST /editor/{GET|PUT|POST} with the raw token.
 */
public final class RelayStandIn {
    private record Session(String id, String key, String tokenHash, long expiresAt, Jobs jobs) {
        boolean expired() { return System.currentTimeMillis() / 1000 >= expiresAt; }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        Jobs.Running running = start(args.length > 0 ? Integer.parseInt(args[0]) : 8445);
        System.out.println("Relay stand-in listening on http://127.0.0.1:" + running.port());
    }

    /** Starts a relay stand-in on 127.0.0.1; port 0 picks a free port. */
    public static Jobs.Running start(int port) throws IOException { return Jobs.serve(port, new RelayStandIn()::handle); }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] path = Jobs.segments(exchange);
        if (path.length == 0 && method.equals("GET")) {
            Jobs.sendText(exchange, "Relay stand-in for local testing (not the real relay).\n"
                    + "Play the editor with: curl -X POST -H 'Authorization: Bearer <token>' -d '<json>' http://127.0.0.1:"
                    + exchange.getLocalAddress().getPort() + "/editor/{GET|PUT|POST}\n");
        } else if (path.length == 2 && path[0].equals("relay") && path[1].equals("sessions") && method.equals("POST")) {
            create(exchange);
        } else if (path.length >= 3 && path.length <= 4 && path[0].equals("relay") && path[1].equals("sessions")) {
            Session session = find(exchange, path[2]);
            if (session == null) return;
            String action = path.length == 4 ? path[3] : "";
            if (action.equals("poll") && method.equals("GET")) {
                Jobs.Job job = session.jobs().next(20_000);
                Jobs.send(exchange, 200, job == null ? new JsonObject() : job.toJson());
            } else if (action.equals("results") && method.equals("POST")) {
                session.jobs().handBack(exchange);
            } else if (action.isEmpty() && method.equals("DELETE")) {
                remove(session);
                Jobs.send(exchange, 200, null);
            } else Jobs.send(exchange, 404, Jobs.error("Not found."));
        } else if (path.length == 2 && path[0].equals("editor") && method.equals("POST")) {
            editor(exchange, path[1]);
        } else Jobs.send(exchange, 404, Jobs.error("Not found."));
    }

    private void create(HttpExchange exchange) throws IOException {
        JsonElement json = Jobs.readJson(exchange);
        String hash = Jobs.string(json, "tokenHash");
        JsonElement expires = json != null && json.isJsonObject() ? json.getAsJsonObject().get("expiresAt") : null;
        if (hash == null || !hash.matches("[0-9a-f]{64}") || expires == null || !expires.isJsonPrimitive() || !expires.getAsJsonPrimitive().isNumber()) {
            Jobs.send(exchange, 400, Jobs.error("Expected {\"tokenHash\": \"<64 hex>\", \"expiresAt\": <epoch seconds>}."));
            return;
        }
        Session session = new Session(Jobs.hex(16), Jobs.key(), hash, expires.getAsLong(), new Jobs());
        sessions.put(session.id(), session);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", session.id());
        answer.addProperty("key", session.key());
        Jobs.send(exchange, 200, answer);
    }

    /** The session for the plug-in's own calls; answers 404 (unknown or expired) or 401 (wrong key) and returns null. */
    private Session find(HttpExchange exchange, String id) throws IOException {
        Session session = sessions.get(id);
        if (session != null && session.expired()) { remove(session); session = null; }
        if (session == null) { Jobs.send(exchange, 404, Jobs.error("Unknown session.")); return null; }
        if (!Jobs.same(Jobs.bearer(exchange), session.key())) { Jobs.send(exchange, 401, Jobs.error("Wrong key.")); return null; }
        return session;
    }

    private void remove(Session session) {
        sessions.remove(session.id(), session);
        session.jobs().close();
    }

    /** The browser editor's part: queues a job for the token's session and waits up to 30 s for the plug-in. */
    private void editor(HttpExchange exchange, String method) throws Exception {
        if (!method.equals("GET") && !method.equals("PUT") && !method.equals("POST")) {
            Jobs.send(exchange, 400, Jobs.error("Use /editor/GET, /editor/PUT or /editor/POST."));
            return;
        }
        String token = Jobs.bearer(exchange);
        if (token == null || token.isEmpty()) { Jobs.send(exchange, 401, Jobs.error("Missing Authorization: Bearer <token>.")); return; }
        JsonElement body = Jobs.readJson(exchange);
        String hash = Jobs.sha256Hex(token);
        Session session = null;
        for (Session candidate : sessions.values()) {
            if (candidate.expired()) remove(candidate);
            else if (candidate.tokenHash().equals(hash)) session = candidate;
        }
        if (session == null) { Jobs.send(exchange, 404, Jobs.error("No session for that token.")); return; }
        Jobs.answer(exchange, session.jobs().call(method, method.equals("GET") ? null : body, null, 30_000));
    }
}
