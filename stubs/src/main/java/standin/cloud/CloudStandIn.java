// Stand-in for the outside cloud account service, written for local testing of the plug-in.
// It is not the real service: everything is kept in memory, it only listens on 127.0.0.1, and it
// always answers that the account has no early access (there is no way to turn that on).
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import standin.web.Jobs;

/**
 * The plug-in pairs a server (POST /cloud/pair), long-polls for jobs and posts results. The person
 * testing plays the cloud workspace through POST /workspace/{server}/{GET|PUT}.
 */
public final class CloudStandIn {
    private record Link(String key, String server, Jobs jobs) {}

    private final Map<String, Link> links = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        Jobs.Running running = start(args.length > 0 ? Integer.parseInt(args[0]) : 8446);
        System.out.println("Cloud stand-in listening on http://127.0.0.1:" + running.port());
    }

    /** Starts a cloud stand-in on 127.0.0.1; port 0 picks a free port. */
    public static Jobs.Running start(int port) throws IOException { return Jobs.serve(port, new CloudStandIn()::handle); }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] path = Jobs.segments(exchange);
        String route = method + " " + String.join("/", path);
        if (route.equals("POST cloud/pair")) pair(exchange);
        else if (route.equals("GET cloud/poll") || route.equals("POST cloud/results") || route.equals("DELETE cloud/link")) {
            Link link = links.get(String.valueOf(Jobs.bearer(exchange)));
            if (link == null) { Jobs.send(exchange, 401, Jobs.error("Unknown key.")); return; }
            if (method.equals("POST")) { link.jobs().handBack(exchange); return; }
            if (method.equals("DELETE")) { remove(link); Jobs.send(exchange, 200, null); return; }
            Jobs.Job job = link.jobs().next(20_000);
            JsonObject answer = noEarlyAccess();
            if (job != null) answer.add("job", job.toJson());
            Jobs.send(exchange, 200, answer);
        } else if (route.equals("GET workspace")) {
            JsonArray servers = new JsonArray();
            links.values().stream().map(Link::server).distinct().sorted().forEach(servers::add);
            JsonObject answer = new JsonObject();
            answer.add("servers", servers);
            Jobs.send(exchange, 200, answer);
        } else if (path.length == 3 && path[0].equals("workspace") && method.equals("POST")) {
            workspace(exchange, path[1], path[2]);
        } else Jobs.send(exchange, 404, Jobs.error("Not found."));
    }

    /** Early access is always false; nothing in this stand-in can turn it on. */
    private static JsonObject noEarlyAccess() {
        JsonObject json = new JsonObject();
        json.addProperty("earlyAccess", false);
        return json;
    }

    private void pair(HttpExchange exchange) throws IOException {
        JsonElement json = Jobs.readJson(exchange);
        String code = Jobs.string(json, "code"), server = Jobs.string(json, "server");
        if (code == null || !code.matches("[A-Za-z0-9-]{4,64}")) { Jobs.send(exchange, 400, Jobs.error("Unknown pairing code.")); return; }
        if (server == null || server.isBlank()) { Jobs.send(exchange, 400, Jobs.error("Missing server id.")); return; }
        // Pairing again replaces the earlier link of the same server.
        for (Link old : links.values()) if (old.server().equals(server)) remove(old);
        Link link = new Link(Jobs.key(), server, new Jobs());
        links.put(link.key(), link);
        JsonObject answer = noEarlyAccess();
        answer.addProperty("key", link.key());
        Jobs.send(exchange, 200, answer);
    }

    private void remove(Link link) {
        links.remove(link.key(), link);
        link.jobs().close();
    }

    /** The cloud workspace's part: queues a job for the paired server and waits up to 30 s for the plug-in. */
    private void workspace(HttpExchange exchange, String server, String method) throws Exception {
        if (!method.equals("GET") && !method.equals("PUT")) {
            Jobs.send(exchange, 400, Jobs.error("Use /workspace/{server}/GET or /workspace/{server}/PUT."));
            return;
        }
        JsonElement body = Jobs.readJson(exchange);
        Link link = links.values().stream().filter(l -> l.server().equals(server)).findFirst().orElse(null);
        if (link == null) { Jobs.send(exchange, 404, Jobs.error("No server is paired with that id.")); return; }
        Jobs.answer(exchange, link.jobs().call(method, method.equals("PUT") ? body : null, "Cloud workspace", 30_000));
    }
}
