/*
 * Runs a Bukkit plugin that enforces a stored command policy: it hides or blocks commands per
 * player, registers policy aliases as real commands, and serves a remote editor through a relay
 * and a cloud agent. onEnable loads config, language, the policy, a persistent server id and
 * history, then registers listeners and /ryocmd and defers alias registration to a global task.
 * Editor calls enter through authorized, state, save and query. These check the session, then move
 * onto the main or player thread through tasks. Every accepted save goes through apply, which
 * validates, commits, swaps the volatile policy, rebuilds aliases, refreshes players and announces
 * the change.
 */
package me.quanodex.nexaCMD;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import me.quanodex.nexaCMD.lang.Language;
import me.quanodex.nexaCMD.lib.gson.JsonObject;
import me.quanodex.nexaCMD.lib.kyori.adventure.text.Component;
import me.quanodex.nexaCMD.lib.kyori.adventure.text.event.ClickEvent;
import me.quanodex.nexaCMD.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import me.quanodex.nexaCMD.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import me.quanodex.nexaCMD.model.CommandAnalytics;
import me.quanodex.nexaCMD.model.LuckPermsGroups;
import me.quanodex.nexaCMD.model.Policy;
import me.quanodex.nexaCMD.model.PolicyChanges;
import me.quanodex.nexaCMD.model.PolicyEngine;
import me.quanodex.nexaCMD.storage.LegacyDataMigration;
import me.quanodex.nexaCMD.storage.PolicyHistory;
import me.quanodex.nexaCMD.storage.PolicyStore;
import me.quanodex.nexaCMD.web.CloudAgent;
import me.quanodex.nexaCMD.web.EditorBridge;
import me.quanodex.nexaCMD.web.RelayClient;
import me.quanodex.nexaCMD.web.Sessions;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NexaCMD extends JavaPlugin implements CommandExecutor, TabCompleter, EditorBridge {
    /**
     * Replaced as a whole reference by onEnable and apply; volatile so that threads reading it
     * through policy(), hidden, blocked or alias execution see the latest assignment.
     */
    private volatile Policy policy;
    private PolicyStore store;
    private Language language;
    /**
     * False until onEnable has created the cloud agent, and false whenever the agent reports no
     * early access.
     */
    boolean earlyAccess() { return cloud != null && cloud.earlyAccess(); }

    private PolicyHistory archive;

    private String serverId;

    private RelayClient relay;

    private CloudAgent cloud;

    private final Sessions sessions = new Sessions();
    /**
     * Alias name to the command object this plugin registered for it; filled by rebuildAliases and
     * emptied by removeAliases.
     */
    private final Map<String, AliasCommand> registered = new HashMap<>();
    /**
     * In-memory audit log kept newest first and trimmed to 50 entries by audit.
     */
    private final Deque<Map<String, Object>> history = new ArrayDeque<>();
    private CommandListener listener;
    final TaskDispatch tasks = TaskDispatch.create(this);
    final CommandAnalytics analytics = new CommandAnalytics(1_000);

    private static String legacy(Component component) { return LegacyComponentSerializer.legacySection().serialize(component); }
    /**
     * Adventure components are serialized to JSON and reparsed as Bungee chat components so they
     * can be delivered through the sender's spigot() API.
     */
    private static void send(CommandSender sender, Component component) { sender.spigot().sendMessage(ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(component))); }
    /**
     * The command map is found by calling getCommandMap reflectively on the server's runtime
     * class; any reflective failure becomes an IllegalStateException, which aborts onEnable or the
     * calling editor request.
     */
    CommandMap commandMap() { try { return (CommandMap) getServer().getClass().getMethod("getCommandMap").invoke(getServer()); } catch (ReflectiveOperationException error) { throw new IllegalStateException("Server command registry is unavailable.", error); } }
    /**
     * Returns the registry's live map, so removals and putIfAbsent calls made by removeAliases and
     * rebuildAliases edit the server's command registry directly.
     */
    @SuppressWarnings("unchecked") Map<String, Command> knownCommands() { try { return (Map<String, Command>) commandMap().getClass().getMethod("getKnownCommands").invoke(commandMap()); } catch (ReflectiveOperationException error) { throw new IllegalStateException("Server command inventory is unavailable.", error); } }

    public Policy policy() { return policy; }

    /**
     * Any exception during startup is logged and disables the plugin. The order matters: language
     * must exist before the permission message is set, and the archive must exist before the first
     * recordHistory call.
     */
    @Override public void onEnable() {
        try {
            // Startup stops if a plugin registered under the name NexaCMD is loaded at the same
            // time.
            if (getServer().getPluginManager().getPlugin("NexaCMD") != null)
                throw new IllegalStateException("Remove the old NexaCMD JAR, keep its data folder and restart with RyoCMD only.");
            // Copies data from the legacy folder when needed and logs once when a copy took place.
            if (LegacyDataMigration.copyIfNeeded(getDataFolder().toPath()))
                getLogger().info("Imported NexaCMD data into RyoCMD. The original directory remains as a backup.");
            saveDefaultConfig();
            store = new PolicyStore(getDataFolder().toPath());
            language = new Language(getDataFolder().toPath(), getLogger());
            language.reload(getConfig().getString("language", "en"));
            // Removes obsolete web.* keys still present in the config and writes the file only if
            // at least one was removed.
            boolean migrated=false; for(String key:List.of("web.mode","web.relay-url","web.bind","web.port","web.public-url"))
                if(getConfig().contains(key,true)){getConfig().set(key,null);migrated=true;}
            if(migrated){saveConfig();}
            policy = store.load();
            Path identity = getDataFolder().toPath().resolve("server-id.txt");
            // The id file is created once with a random UUID, and CREATE_NEW fails rather than
            // overwriting it. Parsing it back means a file with malformed content makes startup
            // fail.
            if (!Files.exists(identity)) Files.writeString(identity, UUID.randomUUID().toString(), StandardOpenOption.CREATE_NEW);
            serverId = UUID.fromString(Files.readString(identity).trim()).toString();
            archive = new PolicyHistory(getDataFolder().toPath());
            // Records a baseline snapshot with the loaded policy as both previous and next.
            recordHistory(policy, policy, "System");
            // When the blocked message still equals one of two built-in default texts, it is
            // replaced with an empty string and saved. Every other setting and the revision are
            // kept, and denied then falls back to the localized messages.command-blocked text.
            if (Set.of("Tento příkaz není dostupný.", "This command is not available.").contains(policy.settings().blockedMessage())) {
                Policy.Settings settings = policy.settings();
                policy = new Policy(policy.schemaVersion(), policy.revision(), new Policy.Settings(settings.hideNamespaced(), settings.bypassPermission(), "", settings.aliasesVisible(), settings.blockedMessageDisplay(), settings.logBlockedCommands(), settings.defaultHidden(), settings.defaultBlocked()), policy.rules(), policy.aliases(), policy.completions(), policy.groups());
                store.save(policy);
            }
            listener = new CommandListener(this);
            getServer().getPluginManager().registerEvents(listener, this);
            // The extra suggestion listener is registered only when TaskDispatch reports region
            // scheduling.
            if (TaskDispatch.regions()) getServer().getPluginManager().registerEvents(new PaperSuggestions(this, listener), this);
            Objects.requireNonNull(getCommand("ryocmd")).setExecutor(this);
            getCommand("ryocmd").setTabCompleter(this);
            getCommand("ryocmd").setPermissionMessage(legacy(language.message("messages.no-permission")));
            // Alias registration waits for a global task. If validation fails, only a warning is
            // logged: aliases stay unregistered while the plugin remains enabled.
            tasks.global(() -> {
                try {
                    validateAliases(policy); rebuildAliases(); listener.refreshRegistry(); refreshPlayers();
                } catch (IllegalArgumentException error) { getLogger().warning("Aliases not registered: " + error.getMessage() + " Correct them in /ryocmd editor."); }
            });
            tasks.repeat(this.listener::refreshAll, 1L, 20L);
            // Without web.enabled the relay stays null, and /ryocmd editor then answers with the
            // editor-disabled message.
            if (getConfig().getBoolean("web.enabled", true)) relay = new RelayClient(sessions, this, getLogger());
            // Cloud reads use a synthetic console session valid for 60 seconds. Cloud saves are
            // rejected with Conflict unless the candidate carries the current revision, and this
            // check runs on the main thread right before apply.
            cloud = new CloudAgent(getDataFolder().toPath(), new CloudAgent.Bridge() {
                @Override public Object state() throws Exception { return onMain(() -> snapshotData(new Sessions.Session("console", "Cloud workspace", Instant.now().plusSeconds(60)))); }
                @Override public void save(Policy candidate, String actor) throws Exception { onMain(() -> { if (candidate.revision() != policy.revision()) throw new Conflict("Revision conflict."); apply(candidate, actor); return null; }); }
            }, getLogger());
            audit("System", language.plain("audit.started"));
            getLogger().info("RyoCMD ready. /ryocmd editor opens your private command editor.");
            getLogger().info(language.plain("messages.beta-notice"));
        } catch (Exception e) {
            getLogger().severe("RyoCMD could not start: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Shuts down remote channels first, then drops sessions, and touches the command registry only
     * if aliases were registered.
     */
    @Override public void onDisable() { if (cloud != null) cloud.close(); if (relay != null) relay.close(); sessions.clear(); if (!registered.isEmpty()) removeAliases(); }

    /**
     * Each entry stores the policy revision current at call time; called after apply, this is the
     * new revision. When a 51st entry is added, the oldest is dropped.
     */
    private void audit(String actor, String action) {
        history.addFirst(Map.of("actor", actor, "action", action, "at", Instant.now().toString(), "revision", policy.revision()));
        while (history.size() > 50) history.removeLast();
    }

    /**
     * Runs the callable through the global scheduler and returns its result; its exceptions
     * propagate to the caller.
     */
    private <T> T onMain(Callable<T> action) throws Exception {
        return tasks.globalCall(action);
    }

    /**
     * Session and console checks run on the calling thread. For a player owner, the final
     * permission check runs on that player's thread through playerCall. A non-console owner must
     * be a UUID string, or fromString throws.
     */
    @Override public boolean authorized(Sessions.Session session) throws Exception {
        if (!sessions.isActive(session)) return false;
        if (session.owner().equals("console")) return true;
        Player player = Bukkit.getPlayer(UUID.fromString(session.owner()));
        return player != null && tasks.playerCall(player, () -> authorizedNow(session));
    }

    /**
     * Repeats every check and also requires the player to be online and hold ryocmd.admin. It must
     * run where the player's state can be read, as in playerCall or a sender task.
     */
    private boolean authorizedNow(Sessions.Session session) { if (!sessions.isActive(session)) return false; if (session.owner().equals("console")) return true; Player player = Bukkit.getPlayer(UUID.fromString(session.owner())); return player != null && player.isOnline() && Access.has(player, "ryocmd.admin"); }
    @Override public Object state(Sessions.Session session) throws Exception { if (!authorized(session)) throw new IllegalArgumentException("Access expired."); return onMain(() -> snapshot(session)); }
    /**
     * The session is checked again because it can expire between authorized and the moment this
     * runs on the main thread.
     */
    private Map<String, Object> snapshot(Sessions.Session session) throws Exception { if (!sessions.isActive(session)) throw new IllegalArgumentException(language.plain("errors.session-expired")); return snapshotData(session); }
    /**
     * Builds the editor's view of the server. The early-access flag decides whether plugin owners,
     * analytics, history and the wider capability list are filled or left empty.
     */
    private Map<String, Object> snapshotData(Sessions.Session session) throws Exception {
        boolean early = cloud != null && cloud.earlyAccess();
        // Registry labels containing a colon are skipped, so namespaced duplicates are not listed,
        // and the rest are sorted by label.
        List<Map<String, String>> commands = knownCommands().entrySet().stream().filter(e -> !e.getKey().contains(":")).sorted(Map.Entry.comparingByKey())
                .map(e -> Map.of("name", e.getKey(), "description", e.getValue().getDescription(), "permission", Objects.toString(e.getValue().getPermission(), ""), "canonical", e.getValue().getName(), "plugin", early ? commandOwner(e.getValue()) : "")).toList();
        // The Bukkit version is cut at the first hyphen, so text such as 1.0-x is reported as 1.0.
        return Map.of(
                "earlyAccess", early,
                "policy", policy,
                "server", Map.of("name", getServer().getName(), "version", Bukkit.getBukkitVersion().split("-", 2)[0], "pluginVersion", getDescription().getVersion(), "players", Bukkit.getOnlinePlayers().size(), "mode", "live", "id", serverId),
                "session", Map.of("name", session.name(), "expiresAt", session.expiresAt().toString()),
                "commands", commands,
                "worlds", Bukkit.getWorlds().stream().map(world -> world.getName()).toList(),
                "analytics", early ? analytics.snapshot() : Map.of(),
                "history", early ? archive.list() : List.of(),
                "capabilities", early ? List.of("scoped-completions", "player-context", "history-snapshots", "command-inspector", "command-analytics") : List.of("scoped-completions"),
                "onlinePlayers", Bukkit.getOnlinePlayers().stream().map(player -> Map.of("id", player.getUniqueId().toString(), "name", player.getName())).toList()
        );
    }

    /**
     * Optimistic concurrency: the candidate must carry the revision currently loaded, and a stale
     * editor receives Conflict instead of overwriting newer work. The reply is a fresh snapshot.
     */
    @Override public Object save(Policy candidate, Sessions.Session session) throws Exception {
        if (!authorized(session)) throw new IllegalArgumentException("Access expired.");
        return onMain(() -> { if (!sessions.isActive(session)) throw new IllegalArgumentException(language.plain("errors.no-access")); if (candidate.revision() != policy.revision()) throw new Conflict(language.plain("errors.conflict")); apply(candidate, session.name()); return snapshot(session); });
    }

    /**
     * When the store returns the same instance it was given, nothing changed: the method returns
     * false without refreshing, recording or announcing. Changes are computed before the swap so
     * they compare the old policy with the candidate.
     */
    private boolean apply(Policy candidate, String actor) throws Exception {
        PolicyEngine.validate(candidate); validateAliases(candidate); Policy next = store.commit(policy, candidate); if (next == policy) return false;
        PolicyChanges changes = PolicyChanges.between(policy, candidate); Policy previous = policy; policy = next; recordHistory(previous, next, actor); refreshCommands(); audit(actor, language.plain("audit.saved")); announce(actor, changes);
        return true;
    }

    /**
     * Order matters: aliases are re-registered first so that the listener's registry copy and the
     * command lists resent to players include them.
     */
    private void refreshCommands() { rebuildAliases(); listener.refreshRegistry(); refreshPlayers(); }
    /**
     * A failed snapshot write is only logged, so a policy that was already committed stays
     * applied.
     */
    private void recordHistory(Policy previous, Policy next, String actor) { try { archive.record(previous, next, actor); } catch (Exception error) { getLogger().warning("Policy saved, but its history snapshot could not be written: " + error.getMessage()); } }


    /**
     * Supports three actions, all early-access only. analytics returns directly, revision reads an
     * archived entry on the main thread, and context evaluates an unsaved candidate policy against
     * one online player on that player's thread.
     */
    @Override public Object query(JsonObject request, Sessions.Session session) throws Exception {
        if (!authorized(session)) throw new IllegalArgumentException("Access expired.");
        if (cloud == null || !cloud.earlyAccess()) throw new IllegalArgumentException("Early Access is required. Pair this server with an approved account.");
        String action = request.get("action").getAsString();
        if (action.equals("analytics")) return analytics.snapshot();
        if (action.equals("revision")) return onMain(() -> {
            if (!sessions.isActive(session)) throw new IllegalArgumentException("Access expired.");
            PolicyHistory.Entry entry = archive.read(request.get("revision").getAsLong());
            return Map.of("policy", entry.policy(), "changes", entry.changes(), "actor", entry.actor(), "at", entry.at());
        });
        if (!action.equals("context")) throw new IllegalArgumentException("Unknown editor action.");
        Policy candidate = PolicyStore.JSON.fromJson(request.get("policy"), Policy.class);
        PolicyEngine.validate(candidate);
        Player player = Bukkit.getPlayer(UUID.fromString(request.get("player").getAsString()));
        if (player == null) throw new IllegalArgumentException("This player is no longer online.");
        return tasks.playerCall(player, () -> {
            if (!sessions.isActive(session) || !player.isOnline()) throw new IllegalArgumentException("Access expired or player disconnected.");
            // A TreeSet removes duplicate nodes and sorts them. Blank nodes from unset permissions
            // are removed after collection.
            Set<String> nodes = new TreeSet<>();
            nodes.add(candidate.settings().bypassPermission());
            candidate.rules().forEach(rule -> nodes.add(rule.permission()));
            candidate.aliases().forEach(alias -> nodes.add(alias.permission()));
            candidate.groups().forEach(group -> nodes.add(group.permission()));
            listener.commandSnapshot().values().forEach(command -> nodes.add(Objects.toString(command.getPermission(), "")));
            nodes.remove("");
            // Each check reports whether the node is effectively granted and whether the player
            // has it explicitly set in canonical form.
            List<Map<String, Object>> checks = nodes.stream().map(node -> Map.<String, Object>of("node", node, "granted", Access.has(player, node), "explicit", player.isPermissionSet(Access.canonical(node)))).toList();
            // After the checks are built, the set is reduced to granted nodes, so permissions
            // lists only what the player has.
            nodes.removeIf(node -> !Access.has(player, node));
            // Lists the labels whose command permission test fails silently for this player,
            // sorted by name.
            List<String> denied = listener.commandSnapshot().entrySet().stream().filter(entry -> !entry.getValue().testPermissionSilent(player)).map(Map.Entry::getKey).sorted().toList();
            return Map.of("id", player.getUniqueId().toString(), "name", player.getName(), "world", player.getWorld().getName(), "permissions", nodes, "permissionChecks", checks, "primaryGroup", LuckPermsGroups.primary(player.getUniqueId()), "deniedCommands", denied, "at", Instant.now().toString());
        });
    }
    /**
     * Aliases from this plugin are labeled RyoCMD and plugin-owned commands carry their plugin's
     * name. Anything else is classified by whether its class lives under org.bukkit.
     */
    private String commandOwner(Command command) {
        if (command instanceof AliasCommand) return "RyoCMD";
        if (command instanceof PluginIdentifiableCommand identified) return identified.getPlugin().getName();
        return command.getClass().getName().startsWith("org.bukkit") ? "Minecraft/Bukkit" : "Unknown";
    }


    /**
     * Each player's command list is resent on that player's own scheduler, so client suggestions
     * reflect the new policy.
     */
    private void refreshPlayers() { Bukkit.getOnlinePlayers().forEach(player -> tasks.sender(player, player::updateCommands)); }
    /**
     * Nothing is sent when no change was counted. The console always receives the summary, while
     * players receive it only if they hold ryocmd.notify, checked on their own thread. The
     * settings placeholder is empty when settings did not change.
     */
    private void announce(String actor, PolicyChanges changes) {
        if (changes.total() == 0) return;
        Component message = language.message("messages.changes-applied", Map.of("actor", actor, "total", changes.total(), "rules", changes.rules(), "aliases", changes.aliases(), "completions", changes.completions(), "groups", changes.groups(), "settings", changes.settings() ? language.plain("messages.changes-settings") : ""));
        send(Bukkit.getConsoleSender(), message);
        Bukkit.getOnlinePlayers().forEach(player -> tasks.sender(player, () -> { if (Access.has(player, "ryocmd.notify")) send(player, message); }));
    }

    /**
     * Only enabled aliases are checked. An alias may not take the name of a command that is not
     * one of its own aliases. Its target root must either resolve to another policy alias or name
     * an existing real command.
     */
    private void validateAliases(Policy value) {
        for (Policy.Alias alias : value.aliases()) {
            if (!alias.enabled()) continue;
            Command existing = commandMap().getCommand(alias.alias());
            if (existing != null && !(existing instanceof AliasCommand)) throw new IllegalArgumentException(language.plain("errors.alias-exists", Map.of("command", alias.alias())));
            String target = PolicyEngine.root(alias.target());
            if (PolicyEngine.alias(value, target).isEmpty()) { Command command = commandMap().getCommand(target); if (command == null || command instanceof AliasCommand) throw new IllegalArgumentException(language.plain("errors.alias-target-missing", Map.of("command", target))); }
        }
    }

    /**
     * Removes every registry key whose value is an alias owned by this plugin instance, including
     * extra keys that point to the same command, and then unregisters and forgets them.
     */
    private void removeAliases() { Map<String, Command> known = knownCommands(); List<String> keys = known.entrySet().stream().filter(entry -> entry.getValue() instanceof AliasCommand alias && alias.owner == this).map(Map.Entry::getKey).toList(); keys.forEach(known::remove); registered.values().forEach(command -> command.unregister(commandMap())); registered.clear(); }

    /**
     * Always starts from an empty set of aliases, so disabled or deleted aliases disappear. Each
     * alias found by PolicyEngine.alias is registered with the ryocmd fallback prefix and an extra
     * nexacmd: key. The dispatcher is then resynced reflectively unless the known map is a
     * BukkitBrigForwardingMap; servers without syncCommands are silently skipped.
     */
    private void rebuildAliases() {
        removeAliases();
        for (Policy.Alias alias : policy.aliases()) {
            if (PolicyEngine.alias(policy, alias.alias()).isEmpty()) continue;
            AliasCommand command = new AliasCommand(alias); commandMap().register("ryocmd", command); knownCommands().putIfAbsent("nexacmd:" + alias.alias(), command); registered.put(alias.alias(), command);
        }
        if (!knownCommands().getClass().getName().contains("BukkitBrigForwardingMap")) {
            try { getServer().getClass().getMethod("syncCommands").invoke(getServer()); } catch (NoSuchMethodException ignored) {} catch (ReflectiveOperationException error) { getLogger().warning("Could not refresh the command dispatcher: " + error.getClass().getSimpleName()); }
        }
    }

    /**
     * Both checks pass the raw input, its canonical name, the player's world and a permission
     * predicate to PolicyEngine.
     */
    public boolean hidden(Player player, String command) { return PolicyEngine.hidden(policy, command, canonical(command), player.getWorld().getName(), node -> Access.has(player, node)); }
    public boolean blocked(Player player, String command) { return PolicyEngine.blocked(policy, command, canonical(command), player.getWorld().getName(), node -> Access.has(player, node)); }
    /**
     * Maps a label to the registered command's primary name: if tp belongs to a command named
     * teleport, the result is teleport. Unknown input falls back to its root.
     */
    public String canonical(String input) { Command command = commandMap().getCommand(PolicyEngine.root(input)); return command == null ? PolicyEngine.root(input) : command.getName(); }
    /**
     * Ends both the local sessions and the relay sessions owned by this player.
     */
    public void revokeOwner(Player player) { String owner = player.getUniqueId().toString(); sessions.revokeOwner(owner); if (relay != null) relay.revokeOwner(owner); }
    /**
     * Logs the attempt only when enabled. A blank custom message falls back to the localized
     * default. Display mode none sends nothing, action_bar uses the action bar for players and
     * chat for other senders, and any other value uses chat.
     */
    public void denied(CommandSender sender, String command) {
        if (policy.settings().logBlockedCommands()) getLogger().info(sender.getName() + " attempted blocked command /" + PolicyEngine.root(command));
        Component message = policy.settings().blockedMessage().isBlank() ? language.message("messages.command-blocked") : language.format(policy.settings().blockedMessage());
        switch (policy.settings().blockedMessageDisplay()) {
            case "none" -> {}
            case "action_bar" -> { if (sender instanceof Player player) player.spigot().sendMessage(ChatMessageType.ACTION_BAR, ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(message))); else send(sender, message); }
            default -> send(sender, message);
        }
    }

    /**
     * Returns true without dispatching when the target is unknown or permission fails;
     * testPermission already sends the denial message itself. Otherwise the dispatch result is
     * returned.
     */
    private boolean dispatchTarget(CommandSender sender, String resolved) {
        Command target = commandMap().getCommand(PolicyEngine.root(resolved));
        return target == null || !target.testPermission(sender) || Bukkit.dispatchCommand(sender, resolved);
    }

    /**
     * Requires ryocmd.admin before any subcommand, and a call with no arguments shows help. Errors
     * are reported as chat messages, and true is always returned, so Bukkit never prints its usage
     * text.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!Access.has(sender, "ryocmd.admin")) { send(sender, language.message("messages.no-permission")); return true; }
        String action = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        try {
            switch (action) {
                case "cloud" -> {
                    // Pairing is restricted to the console and takes exactly one argument: unlink
                    // or a pairing code. The asynchronous result is reported back on the sender's
                    // thread.
                    if (!(sender instanceof ConsoleCommandSender)) { send(sender, language.message("messages.error", Map.of("error", "Cloud pairing is available only from the server console."))); return true; }
                    if (args.length != 2) { send(sender, language.message("messages.cloud-usage")); return true; }
                    if (args[1].equals("unlink")) { cloud.unlink(); send(sender, language.message("messages.cloud-disconnected")); return true; }
                    cloud.pair(args[1]).whenComplete((done, error) -> tasks.sender(sender, () -> send(sender, language.message(error == null ? "messages.cloud-connected" : "messages.cloud-failed"))));
                    return true;
                }
                case "editor" -> {
                    // The owner's earlier relay sessions are revoked first. Lifetime is clamped to
                    // 1 through 120 minutes (a configured 500 becomes 120), and the session cap is
                    // clamped to 1 through 20.
                    if (relay == null) { send(sender, language.message("messages.editor-disabled")); break; }
                    String owner = sender instanceof Player player ? player.getUniqueId().toString() : "console";
                    if (relay != null) relay.revokeOwner(owner);
                    int minutes = Math.clamp(getConfig().getInt("web.session-minutes", 30), 1, 120);
                    String token = sessions.create(owner, sender.getName(), minutes, Math.clamp(getConfig().getInt("web.max-sessions", 20), 1, 20));
                    if (relay != null) {
                        send(sender, language.message("messages.editor-preparing"));
                        // The callback does nothing if the plugin was disabled meanwhile. On
                        // success, the session is checked again with authorizedNow, so a player
                        // who lost admin or went offline gets the token revoked instead of a link.
                        // Failure notices are skipped for players who are offline.
                        relay.open(token).whenComplete((url, error) -> {
                            if (!isEnabled()) return;
                            tasks.sender(sender, () -> {
                                if (error != null) { if (!(sender instanceof Player player) || player.isOnline()) send(sender, language.message("messages.editor-unavailable")); return; }
                                Sessions.Session session = sessions.get(token);
                                if (session != null && authorizedNow(session)) sendEditorLink(sender, url, minutes);
                                else sessions.revoke(token);
                            });
                        });
                    }
                    return true;
                }
                // Runs on the global thread. When the reloaded policy matches the current one,
                // apply returns false, and commands are refreshed anyway so the registry reflects
                // the new config and language.
                case "reload" -> { tasks.global(() -> {
                    try {
                        reloadConfig(); language.reload(getConfig().getString("language", "en")); getCommand("ryocmd").setPermissionMessage(legacy(language.message("messages.no-permission"))); if (!apply(store.load(), sender.getName())) refreshCommands(); tasks.sender(sender, () -> send(sender, language.message("messages.reloaded")));
                    } catch (Exception error) { tasks.sender(sender, () -> send(sender, language.message("messages.error", Map.of("error", Objects.toString(error.getMessage(), "Reload failed."))))); }
                }); return true; }
                // Ends all local and relay editor sessions at once.
                case "revoke" -> { sessions.clear(); if (relay != null) relay.revokeAll(); send(sender, language.message("messages.revoked")); return true; }
                case "status" -> { send(sender, language.message("messages.status", Map.of("version", getDescription().getVersion(), "revision", policy.revision(), "rules", policy.rules().size(), "aliases", policy.aliases().size(), "groups", policy.groups().size()))); send(sender, language.message("messages.beta-notice")); return true; }
                default -> { send(sender, language.message("messages.help")); send(sender, language.message("messages.beta-notice")); return true; }
            }
            return true;
        } catch (Exception e) { send(sender, language.message("messages.error", Map.of("error", Objects.toString(e.getMessage(), "Unexpected error.")))); return true; }
    }

    /**
     * The console also gets the plain URL because it cannot click the link.
     */
    private void sendEditorLink(CommandSender sender, String url, int minutes) {
        send(sender, language.message("messages.beta-notice"));
        send(sender, language.message("messages.editor-link").clickEvent(ClickEvent.openUrl(url)).hoverEvent(language.message("messages.editor-hover", Map.of("minutes", minutes))));
        if (!(sender instanceof Player)) send(sender, language.message("messages.editor-url", Map.of("url", url)));
    }

    /**
     * Completes only the first argument, matching by prefix in lowercase, and only for admins.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return Access.has(sender, "ryocmd.admin") && args.length == 1 ? List.of("editor", "reload", "status", "revoke", "cloud").stream().filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT))).toList() : List.of(); }

    /**
     * An alias registered as a real command. Its owner field lets removeAliases remove only
     * commands created by this plugin instance.
     */
    private final class AliasCommand extends Command {
        private final NexaCMD owner = NexaCMD.this;

        /**
         * A permission is set only when the alias defines one, stored in canonical form; the
         * permission message follows the current language.
         */
        AliasCommand(Policy.Alias alias) { super(alias.alias(), "RyoCMD alias", "/" + alias.alias(), List.of()); if (!alias.permission().isBlank()) setPermission(Access.canonical(alias.permission())); setPermissionMessage(NexaCMD.legacy(language.message("messages.no-permission"))); }
        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            if (!testPermission(sender)) return true;
            // An empty result from the permission-aware lookup means the alias is no longer usable
            // by this sender, so the attempt is reported as blocked.
            if (PolicyEngine.alias(policy, getName(), node -> Access.has(sender, node)).isEmpty()) { denied(sender, getName()); return true; }
            String resolved = getName() + (args.length == 0 ? "" : " " + String.join(" ", args));
            // Follows chained aliases up to 16 levels deep.
            for (int depth = 0; depth < 16; depth++) {
                // Every step re-checks blocking for players. When the next root has no alias
                // available to this sender but the policy does contain one, it is denied rather
                // than passed through as a real command. Otherwise a missing alias means the text
                // is dispatched as a normal command.
                if (sender instanceof Player player && blocked(player, resolved)) { denied(sender, resolved); return true; }
                Policy.Alias next = PolicyEngine.alias(policy, PolicyEngine.root(resolved), node -> Access.has(sender, node)).orElse(null);
                if (next == null) {
                    if (PolicyEngine.alias(policy, PolicyEngine.root(resolved)).isPresent()) { denied(sender, resolved); return true; }
                    return dispatchTarget(sender, resolved);
                }
                if (!next.permission().isBlank() && !Access.has(sender, next.permission())) { denied(sender, resolved); return true; }
                resolved = PolicyEngine.expand(next, resolved);
            }
            // After 16 expansions, an input that still resolves to an alias (for example a cycle
            // of a to b to a) or is blocked is denied; otherwise the final text is dispatched.
            if (PolicyEngine.alias(policy, resolved, node -> Access.has(sender, node)).isPresent() || (sender instanceof Player player && blocked(player, resolved))) { denied(sender, resolved); return true; }
            return dispatchTarget(sender, resolved);
        }

        /**
         * Suggestions come from the policy for the whole typed line and are offered only to
         * senders who pass the alias permission.
         */
        @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return testPermissionSilent(sender) ? PolicyEngine.complete(policy, alias + " " + String.join(" ", args), List.of(), node -> Access.has(sender, node)) : List.of(); }
    }
}
