package me.quanodex.nexaCMD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import standin.relay.RelayStandIn;
import standin.server.StandInServer;
import standin.web.Jobs;

/** The plug-in's jobs, run as a user would on the stand-in server. */
class PluginJobsTest {
    /**
     * Revision 4 holds a hidden, blocked rule for say, an alias go that runs teleport {args}, a
     * replace completion for go and an append completion for tp. Tests edit it by plain string
     * replacement, so spellings such as "chat", "revision":4 and "logBlockedCommands":true must
     * stay exact.
     */
    static final String POLICY = """
        {"schemaVersion":3,"revision":4,"settings":{"hideNamespaced":true,"bypassPermission":"ryocmd.bypass","blockedMessage":"",
        "aliasesVisible":true,"blockedMessageDisplay":"chat","logBlockedCommands":true,"defaultHidden":false,"defaultBlocked":false},
        "rules":[{"id":"r1","command":"say","hidden":true,"blocked":true,"enabled":true,"permission":"","worlds":[]}],
        "aliases":[{"id":"a1","alias":"go","target":"teleport {args}","permission":"","enabled":true}],
        "completions":[{"id":"c1","command":"go","position":1,"suggestions":["spawn","shop"],"mode":"replace","enabled":true},
        {"id":"c2","command":"tp","position":1,"suggestions":["Spawn","Shop"],"mode":"append","enabled":true}],
        "groups":[]}""";

    /**
     * JUnit supplies a fresh directory for each test, so every test starts with no plug-in data
     * except the seeded policy.
     */
    @TempDir Path dir;
    StandInServer server;

    StandInServer start(boolean regions) throws Exception {
        Path data = dir.resolve("plugins/RyoCMD");
        Files.createDirectories(data);
        if (!Files.exists(data.resolve("policies.json"))) Files.writeString(data.resolve("policies.json"), POLICY);
        server = new StandInServer(dir, regions);
        URL classes = NexaCMD.class.getProtectionDomain().getCodeSource().getLocation();
        // The relocated gson's location is looked up on its own class, and both locations are
        // handed to load.
        URL libs = me.quanodex.nexaCMD.lib.gson.Gson.class.getProtectionDomain().getCodeSource().getLocation();
        server.load(classes, libs);
        // A fixed 300 ms pause after loading, before the first command; checks that need a
        // particular line use waitFor instead.
        Thread.sleep(300);
        return server;
    }

    /**
     * Clearing both properties keeps one test's local relay or cloud origin from reaching the next
     * test.
     */
    @AfterEach void stop() throws Exception { if (server != null) server.stop(); System.clearProperty("ryocmd.relay-origin"); System.clearProperty("ryocmd.cloud-origin"); }

    /**
     * Scans from the end, so it returns the newest line with the prefix, or "" when there is none;
     * a failed match then fails an assertion instead of throwing.
     */
    String last(String prefix) { List<String> lines = server.transcript(); for (int i = lines.size() - 1; i >= 0; i--) if (lines.get(i).startsWith(prefix)) return lines.get(i); return ""; }

    String waitFor(String needle) throws InterruptedException {
        // Scans the whole transcript every 100 ms for about 10 s and returns the first, oldest
        // matching line, not the newest.
        for (int i = 0; i < 100; i++) { for (String line : server.transcript()) if (line.contains(needle)) return line; Thread.sleep(100); }
        throw new AssertionError("No line with " + needle + " in " + server.transcript());
    }

    /** The token of the editor link that the console was just given. */
    String editorToken() throws InterruptedException {
        // The token is the 43 URL-safe characters after #token=. Because waitFor returns the
        // oldest match, a second editor link in the same test would still yield the first token.
        Matcher token = Pattern.compile("#token=([A-Za-z0-9_-]{43})").matcher(waitFor("Editor link:"));
        assertTrue(token.find());
        return token.group(1);
    }

    @Test void adminCommandsAnswerAndPersistAcrossRestart() throws Exception {
        start(false).run("ryocmd status");
        // The counts match POLICY's arrays: one rule, one alias and no groups, at revision 4.
        assertTrue(server.transcript().stream().anyMatch(l -> l.contains("revision 4: 1 rules, 1 aliases, 0 groups")));
        server.run("ryocmd help");
        assertTrue(last("NexaCMD").contains("beta"));
        server.run("ryocmd nonsense");
        assertTrue(server.transcript().stream().anyMatch(l -> l.contains("/ryocmd editor opens the editor")));
        server.run("@Steve /ryocmd status");
        assertTrue(last("[Steve]").contains("You do not have permission"));
        // Without ryocmd.admin, Steve gets no subcommand completions; after the grant, "re"
        // completes to reload and revoke.
        server.run("@Steve tab /ryocmd re");
        assertEquals("[Steve] tab: ", last("[Steve] tab"));
        server.run("@Steve perm ryocmd.admin true");
        server.run("@Steve tab /ryocmd re");
        assertEquals("[Steve] tab: reload, revoke", last("[Steve] tab"));
        // Read before the restart, to show that the server id file is kept rather than made anew.
        String id = Files.readString(dir.resolve("plugins/RyoCMD/server-id.txt"));
        // History keeps a file named by the zero-padded revision of the seeded policy.
        assertTrue(Files.exists(dir.resolve("plugins/RyoCMD/history/00000000000000000004.json")));
        server.stop();
        // A fresh start over the same directory acts as a restart; reload then runs on the new
        // instance.
        start(false).run("ryocmd reload");
        waitFor("reloaded");
        assertEquals(id, Files.readString(dir.resolve("plugins/RyoCMD/server-id.txt")));
    }

    @Test void policyHidesBlocksAndAliasesOnBothSchedulers() throws Exception {
        // The same checks run once for each flag; the server is stopped and set to null at the end
        // of each pass, so @AfterEach does not stop it a second time.
        for (boolean regions : List.of(false, true)) {
            start(regions).run("@Steve commands");
            String list = last("[Steve] commands");
            // The labels sent to Steve must lack the hidden say and the namespaced labels
            // (hideNamespaced is true), yet include the alias go and its target teleport.
            assertFalse(list.contains("say") || list.contains("minecraft:") || list.contains("bukkit:"), list);
            assertTrue(list.contains("go") && list.contains("teleport"), list);
            server.run("@Steve /say hi");
            assertTrue(last("[Steve]").contains("This command is not available."));
            // logBlockedCommands is true in POLICY, so the refused attempt is logged at INFO.
            assertTrue(last("[INFO]").contains("Steve attempted blocked command /say"));
            server.run("@Steve perm ryocmd.bypass true");
            server.run("@Steve /say hi");
            // With ryocmd.bypass, POLICY's bypassPermission, the block no longer applies and say
            // echoes its argument.
            assertEquals("[Steve] hi", last("[Steve]"));
            server.run("@Alex /go spawn");
            // /go spawn runs the alias target with {args} filled by spawn.
            assertEquals("[Alex] Teleported Alex spawn", last("[Alex]"));
            server.run("@Alex tab /go ");
            // Mode replace: only the policy's suggestions for go at position 1 are offered.
            assertEquals("[Alex] tab: spawn, shop", last("[Alex] tab"));
            // With regions, tp (a brigadier command of the host) gets policy completions from PaperSuggestions alone.
            server.run("@Alex tab /tp S");
            // Append keeps the host's own suggestion Steve ahead of the policy's Spawn and Shop.
            assertEquals("[Alex] tab: Steve, Spawn, Shop", last("[Alex] tab"));
            if (regions) { // root labels that another plug-in put in the async event lose the hidden ones
                // The stub's getCompletions returns a copy, so the filter has to write back
                // through setCompletions for this result to change.
                var async = new AsyncTabCompleteEvent(server.server().getPlayerExact("Alex"), "/", true);
                async.setCompletions(List.of("/say", "/go"));
                assertEquals(List.of("/go"), server.server().getPluginManager().callEvent(async).getCompletions());
            }
            server.stop();
            server = null;
        }
    }

    @Test void editorSavesThroughTheRelayAndRefusesQueriesWithoutEarlyAccess() throws Exception {
        var relay = RelayStandIn.start(0);
        try {
            // The relay origin is set before start; no cloud is paired in this test, so early
            // access is never granted.
            System.setProperty("ryocmd.relay-origin", "http://127.0.0.1:" + relay.port());
            start(false).run("ryocmd editor");
            String token = editorToken();
            HttpClient http = HttpClient.newHttpClient();
            HttpResponse<String> state = http.send(editor(relay.port(), token, "GET", ""), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, state.statusCode());
            assertTrue(state.body().contains("\"revision\":4") && state.body().contains("world_nether"), state.body());
            String changed = POLICY.replace("\"logBlockedCommands\":true", "\"logBlockedCommands\":false");
            // The first PUT of revision 4 applies and raises the stored revision to 5. Sending the
            // same revision-4 body again conflicts with 409, and a revision-5 body with the
            // unknown blockedMessageDisplay "loud" is refused with 400.
            assertEquals(200, http.send(editor(relay.port(), token, "PUT", changed), HttpResponse.BodyHandlers.ofString()).statusCode());
            waitFor("applied 1 changes");
            assertEquals(409, http.send(editor(relay.port(), token, "PUT", changed), HttpResponse.BodyHandlers.ofString()).statusCode());
            assertEquals(400, http.send(editor(relay.port(), token, "PUT", changed.replace("\"revision\":4", "\"revision\":5").replace("\"chat\"", "\"loud\"")), HttpResponse.BodyHandlers.ofString()).statusCode());
            // analytics is refused with 400 because no cloud link grants early access.
            HttpResponse<String> query = http.send(editor(relay.port(), token, "POST", "{\"action\":\"analytics\"}"), HttpResponse.BodyHandlers.ofString());
            assertEquals(400, query.statusCode());
            assertTrue(query.body().contains("Early Access is required"));
            assertTrue(Files.readString(dir.resolve("plugins/RyoCMD/policies.json")).contains("\"revision\": 5"));
            server.run("ryocmd revoke");
            // The pause gives the revocation time to reach the relay, which then answers the old
            // token with 404.
            Thread.sleep(300);
            assertEquals(404, http.send(editor(relay.port(), token, "GET", ""), HttpResponse.BodyHandlers.ofString()).statusCode());
        } finally { relay.stop(); }
    }

    /** Test-only cloud account with early access; the cloud stand-in in stubs/ never grants it. */
    static Jobs.Running earlyAccessCloud() throws Exception {
        // One fixed key, which pair hands out for any code.
        String key = Jobs.key();
        // Every answer carries earlyAccess true. A poll waits 200 ms and returns no job, so the
        // agent polls again and again; unknown routes get 404, and DELETE of the link gets 200.
        return Jobs.serve(0, exchange -> {
            String route = exchange.getRequestMethod() + " " + String.join("/", Jobs.segments(exchange));
            JsonObject answer = new JsonObject();
            answer.addProperty("earlyAccess", true);
            if (route.equals("POST cloud/pair")) answer.addProperty("key", key);
            else if (route.equals("GET cloud/poll")) Thread.sleep(200);
            else if (!route.equals("DELETE cloud/link")) { Jobs.send(exchange, 404, Jobs.error("Not found.")); return; }
            Jobs.send(exchange, 200, answer);
        });
    }

    @Test void pairedEarlyAccessFillsTheEditorAndAnswersQueriesUntilUnlinked() throws Exception {
        var relay = RelayStandIn.start(0);
        var cloud = earlyAccessCloud();
        try {
            System.setProperty("ryocmd.relay-origin", "http://127.0.0.1:" + relay.port());
            System.setProperty("ryocmd.cloud-origin", "http://127.0.0.1:" + cloud.port());
            // The cloud origin is set before start, so the CloudAgent built at load talks to the
            // local cloud.
            start(false).run("ryocmd cloud ABCD-1234");
            waitFor("paired with the cloud workspace");
            // This /list from Steve is what the analytics check later expects to find.
            server.run("@Steve /list");
            server.run("ryocmd editor");
            String token = editorToken();
            HttpClient http = HttpClient.newHttpClient();
            String state = http.send(editor(relay.port(), token, "GET", ""), HttpResponse.BodyHandlers.ofString()).body();
            JsonObject json = JsonParser.parseString(state).getAsJsonObject();
            assertTrue(json.get("earlyAccess").getAsBoolean(), state);
            assertTrue(state.contains("\"plugin\":\"RyoCMD\"") && state.contains("command-analytics") && json.get("analytics").toString().contains("list"), state);
            assertEquals(1, json.getAsJsonArray("history").size(), state);
            // The first online player's id, Steve's, feeds the context query below.
            String steve = json.getAsJsonArray("onlinePlayers").get(0).getAsJsonObject().get("id").getAsString();
            // Changing blockedMessageDisplay to action_bar creates revision 5, which the revision
            // query then returns.
            assertEquals(200, http.send(editor(relay.port(), token, "PUT", POLICY.replace("\"chat\"", "\"action_bar\"")), HttpResponse.BodyHandlers.ofString()).statusCode());
            String revision = "{\"action\":\"revision\",\"revision\":5}", context = "{\"action\":\"context\",\"player\":\"" + steve + "\",\"policy\":" + POLICY + "}";
            // Each pair holds a query body and a text that its 200 answer must contain.
            for (String[] query : List.of(new String[] {"{\"action\":\"analytics\"}", "list"}, new String[] {revision, "action_bar"}, new String[] {context, "permissionChecks"})) {
                HttpResponse<String> answer = http.send(editor(relay.port(), token, "POST", query[0]), HttpResponse.BodyHandlers.ofString());
                assertTrue(answer.statusCode() == 200 && answer.body().contains(query[1]), query[0] + " -> " + answer.body());
            }
            server.run("ryocmd cloud unlink");
            waitFor("was unlinked");
            // After unlink the same query is refused again, and the saved link file is gone.
            assertEquals(400, http.send(editor(relay.port(), token, "POST", "{\"action\":\"analytics\"}"), HttpResponse.BodyHandlers.ofString()).statusCode());
            assertFalse(Files.exists(dir.resolve("plugins/RyoCMD/cloud.json")));
        } finally { relay.stop(); cloud.stop(); }
    }

    /**
     * Every editor call is a POST: the intended operation is the last path segment, the token is
     * the bearer, and GET-like calls send an empty body.
     */
    static HttpRequest editor(int port, String token, String method, String body) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/editor/" + method)).header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
    }
}
