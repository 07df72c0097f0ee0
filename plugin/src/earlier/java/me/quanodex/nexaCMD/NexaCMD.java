/*
 * A Bukkit plugin that enforces a command policy: it can hide or block commands per player,
 * register alias commands, and serve a remote editor through a relay. onEnable builds the shared
 * state: config, language, the policy loaded from disk, a persistent server id and history, then
 * schedules alias registration for the first tick and a listener refresh every second. Editor
 * calls (authorized, state, save, query) are moved onto the main thread by onMain before they
 * touch the policy or the server. A save runs through apply, which validates, stores, bumps the
 * revision, records history, rebuilds aliases, refreshes players, audits and announces.
 * AliasCommand resolves alias chains up to 16 levels before dispatching the final command.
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
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.quanodex.nexaCMD.lang.Language;
import me.quanodex.nexaCMD.lib.gson.JsonObject;
import me.quanodex.nexaCMD.model.Policy;
import me.quanodex.nexaCMD.model.PolicyChanges;
import me.quanodex.nexaCMD.model.PolicyEngine;
import me.quanodex.nexaCMD.storage.PolicyHistory;
import me.quanodex.nexaCMD.storage.PolicyStore;
import me.quanodex.nexaCMD.web.EditorBridge;
import me.quanodex.nexaCMD.web.RelayClient;
import me.quanodex.nexaCMD.web.Sessions;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as the /nexacmd executor and tab completer, and as the EditorBridge that the relay and
 * editor sessions call into.
 */
public final class NexaCMD extends JavaPlugin implements CommandExecutor, TabCompleter, EditorBridge {
    /**
     * Never mutated in place; apply and onEnable swap in a whole new Policy, and volatile lets
     * other threads read the newest reference.
     */
    private volatile Policy policy;
    private PolicyStore store;
    private Language language;
    private PolicyHistory archive;
    private String serverId;
    private RelayClient relay;
    private final Sessions sessions = new Sessions();
    /**
     * Alias commands this instance put into the command map, keyed by alias name, so removeAliases
     * can unregister them.
     */
    private final Map<String, AliasCommand> registered = new HashMap<>();
    /**
     * Audit entries, newest first; audit() trims the deque to 50.
     */
    private final Deque<Map<String, Object>> audit = new ArrayDeque<>();
    private CommandListener listener;

    public Policy policy() { return policy; }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        store = new PolicyStore(getDataFolder().toPath());
        try {
            language = new Language(getDataFolder().toPath(), getLogger());
            language.reload(getConfig().getString("language", "en"));
            // Drop obsolete web settings from older configs.
            boolean migrated = false;
            // Obsolete keys are removed by setting them to null, and the config is written back
            // only when at least one of them was present.
            for (String key : List.of("web.mode", "web.relay-url", "web.bind", "web.port", "web.public-url")) {
                if (getConfig().contains(key, true)) { getConfig().set(key, null); migrated = true; }
            }
            if (migrated) saveConfig();
            policy = store.load();
            Path identity = getDataFolder().toPath().resolve("server-id.txt");
            // CREATE_NEW writes the id only on first start, so later starts reuse it; a file whose
            // trimmed content is not a UUID makes UUID.fromString throw, and the catch below
            // disables the plugin.
            if (!Files.exists(identity)) Files.writeString(identity, UUID.randomUUID().toString(), StandardOpenOption.CREATE_NEW);
            serverId = UUID.fromString(Files.readString(identity).trim()).toString();
            archive = new PolicyHistory(getDataFolder().toPath());
            // At startup the same policy is passed as both previous and next; a failed snapshot is
            // only logged by recordHistory.
            recordHistory(policy, policy, "System");
            // If the blocked message still equals one of these two stock texts, it is cleared to
            // empty so denied() falls back to the localized messages.command-blocked; the revision
            // is kept unchanged when the policy is re-saved.
            if (java.util.Set.of("Tento příkaz není dostupný.", "This command is not available.").contains(policy.settings().blockedMessage())) {
                var settings = policy.settings();
                policy = new Policy(policy.schemaVersion(), policy.revision(), new Policy.Settings(
                        settings.hideNamespaced(), settings.bypassPermission(), "", settings.aliasesVisible(),
                        settings.blockedMessageDisplay(), settings.logBlockedCommands(), settings.defaultHidden(), settings.defaultBlocked()),
                        policy.rules(), policy.aliases(), policy.completions(), policy.groups());
                store.save(policy);
            }
            listener = new CommandListener(this);
            getServer().getPluginManager().registerEvents(listener, this);
            // requireNonNull fails startup if the command is missing from the plugin descriptor,
            // and the next two getCommand calls rely on this check.
            Objects.requireNonNull(getCommand("nexacmd")).setExecutor(this);
            getCommand("nexacmd").setTabCompleter(this);
            getCommand("nexacmd").permissionMessage(language.message("messages.no-permission"));
            // Runs on the first tick. An invalid alias here is only logged, and the plugin stays
            // enabled with no aliases registered.
            Bukkit.getScheduler().runTask(this, () -> {
                try {
                    validateAliases(policy);
                    rebuildAliases();
                    listener.refreshAll();
                    Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Aliases not registered: " + e.getMessage() + " Correct them in /nexacmd editor.");
                }
            });
            // Starts after 1 tick and repeats every 20 ticks.
            Bukkit.getScheduler().runTaskTimer(this, listener::refreshAll, 1, 20);
            // The relay exists only when web.enabled is true (the default); a null relay makes
            // /nexacmd editor report that the editor is disabled.
            if (getConfig().getBoolean("web.enabled", true)) relay = new RelayClient(sessions, this, getLogger());
            audit("System", language.plain("audit.started"));
            getLogger().info("NexaCMD ready. /nexacmd editor opens your private command editor.");
            getLogger().info(language.plain("messages.beta-notice"));
        } catch (Exception e) {
            getLogger().severe("NexaCMD could not start: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (relay != null) relay.close();
        sessions.clear();
        // Aliases are only removed from the command map if this instance registered some.
        if (!registered.isEmpty()) removeAliases();
    }

    /**
     * Each entry records the revision current at that moment; trimming from the tail keeps the 50
     * newest.
     */
    private void audit(String actor, String action) {
        audit.addFirst(Map.of("actor", actor, "action", action, "at", Instant.now().toString(),
                "revision", policy.revision()));
        while (audit.size() > 50) audit.removeLast();
    }

    /**
     * On the primary thread the action runs directly; otherwise it is queued with callSyncMethod
     * and awaited for 10 seconds. Exceptions thrown by the action then reach the caller wrapped in
     * ExecutionException. On timeout or interrupt the task is cancelled without interrupting it,
     * the interrupt flag is restored, and the exception is rethrown.
     */
    private <T> T onMain(Callable<T> action) throws Exception {
        if (Bukkit.isPrimaryThread()) return action.call();
        Future<T> future = Bukkit.getScheduler().callSyncMethod(this, action);
        try { return future.get(10, TimeUnit.SECONDS); }
        catch (TimeoutException e) { future.cancel(false); throw e; }
        catch (InterruptedException e) { future.cancel(false); Thread.currentThread().interrupt(); throw e; }
    }

    @Override
    public boolean authorized(Sessions.Session session) throws Exception {
        return onMain(() -> authorizedNow(session));
    }
    /**
     * A session must still be active. The owner "console" is always allowed; any other owner is
     * parsed as a player UUID, and that player must be online and hold nexacmd.admin.
     */
    private boolean authorizedNow(Sessions.Session session) {
        if (!sessions.isActive(session)) return false;
        if (session.owner().equals("console")) return true;
        Player player = Bukkit.getPlayer(UUID.fromString(session.owner()));
        return player != null && player.isOnline() && player.hasPermission("nexacmd.admin");
    }

    @Override
    public Object state(Sessions.Session session) throws Exception { return onMain(() -> snapshot(session)); }

    /**
     * Must run on the main thread because it reads the command map and the player list. Command
     * keys containing ":" (namespaced duplicates) are left out, and canonical is the command's own
     * name, so an alias label maps back to its real command.
     */
    private Map<String, Object> snapshot(Sessions.Session session) throws Exception {
        if (!authorizedNow(session)) throw new IllegalArgumentException(language.plain("errors.session-expired"));
        List<Map<String, String>> commands = Bukkit.getCommandMap().getKnownCommands().entrySet().stream()
                .filter(e -> !e.getKey().contains(":")).sorted(Map.Entry.comparingByKey())
                .map(e -> Map.of("name", e.getKey(), "description", e.getValue().getDescription(),
                        "permission", Objects.toString(e.getValue().getPermission(), ""),
                        "canonical", e.getValue().getName()))
                .toList();
        return Map.of(
                "policy", policy,
                "server", Map.of("name", getServer().getName(), "version", getServer().getMinecraftVersion(),
                        "pluginVersion", getPluginMeta().getVersion(), "players", Bukkit.getOnlinePlayers().size(),
                        "mode", "live", "id", serverId),
                "session", Map.of("name", session.name(), "expiresAt", session.expiresAt().toString()),
                "commands", commands,
                "worlds", Bukkit.getWorlds().stream().map(World::getName).toList(),
                "history", archive.list(),
                "capabilities", List.of("scoped-completions", "player-context", "history-snapshots"),
                "onlinePlayers", Bukkit.getOnlinePlayers().stream().map(p -> Map.of("id", p.getUniqueId().toString(), "name", p.getName())).toList());
    }

    @Override
    public Object save(Policy candidate, Sessions.Session session) throws Exception {
        return onMain(() -> {
            if (!authorizedNow(session)) throw new IllegalArgumentException(language.plain("errors.no-access"));
            // Optimistic concurrency. For example, with the live revision at 7, a candidate built
            // from 7 is stored as 8; a second editor still sending revision 7 then gets Conflict
            // instead of overwriting.
            if (candidate.revision() != policy.revision()) throw new Conflict(language.plain("errors.conflict"));
            apply(candidate, session.name());
            return snapshot(session);
        });
    }

    /**
     * Both validations run before any state changes, so a rejected candidate leaves the live
     * policy untouched. Changes are computed against the old policy before the swap. The store is
     * written before the in-memory swap, so a failed save keeps the current policy. The new
     * revision is always the live revision plus one, whatever the candidate carried.
     */
    private void apply(Policy candidate, String actor) throws Exception {
        PolicyEngine.validate(candidate);
        validateAliases(candidate);
        PolicyChanges changes = PolicyChanges.between(policy, candidate);
        Policy next = candidate.revision(policy.revision() + 1);
        Policy previous = policy;
        store.save(next);
        policy = next;
        recordHistory(previous, next, actor);
        rebuildAliases();
        listener.refreshAll();
        Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
        audit(actor, language.plain("audit.saved"));
        announce(actor, changes);
    }

    /**
     * A history failure is only logged, because the policy itself has already been stored by then.
     */
    private void recordHistory(Policy previous, Policy next, String actor) {
        try { archive.record(previous, next, actor); }
        catch (Exception error) { getLogger().warning("Policy saved, but its history snapshot could not be written: " + error.getMessage()); }
    }

    @Override
    public Object query(JsonObject request, Sessions.Session session) throws Exception {
        return onMain(() -> {
            if (!authorizedNow(session)) throw new IllegalArgumentException(language.plain("errors.no-access"));
            // Two actions are accepted: "revision" reads an archived snapshot, and "context"
            // evaluates an unsaved candidate policy against a live player.
            String action = request.get("action").getAsString();
            if (action.equals("revision")) {
                PolicyHistory.Entry entry = archive.read(request.get("revision").getAsLong());
                return Map.of("policy", entry.policy(), "changes", entry.changes(),
                        "actor", entry.actor(), "at", entry.at());
            }
            if (!action.equals("context")) throw new IllegalArgumentException("Unknown editor action.");
            Policy candidate = PolicyStore.JSON.fromJson(request.get("policy"), Policy.class);
            // The candidate is only validated and used here, never applied or stored.
            PolicyEngine.validate(candidate);
            Player player = Bukkit.getPlayer(UUID.fromString(request.get("player").getAsString()));
            if (player == null || !player.isOnline()) throw new IllegalArgumentException("This player is no longer online.");

            // TreeSet sorts and deduplicates. It collects the bypass node plus every rule, alias
            // and group permission, then keeps only non-empty nodes the player actually holds.
            Set<String> permissions = new TreeSet<>();
            permissions.add(candidate.settings().bypassPermission());
            candidate.rules().forEach(r -> permissions.add(r.permission()));
            candidate.aliases().forEach(a -> permissions.add(a.permission()));
            candidate.groups().forEach(g -> permissions.add(g.permission()));
            permissions.removeIf(node -> node.isEmpty() || !player.hasPermission(node));
            // Every known command key, namespaced ones included, whose silent permission test
            // fails for this player, sorted by name.
            List<String> denied = Bukkit.getCommandMap().getKnownCommands().entrySet().stream()
                    .filter(entry -> !entry.getValue().testPermissionSilent(player))
                    .map(Map.Entry::getKey).sorted().toList();
            return Map.of(
                    "id", player.getUniqueId().toString(), "name", player.getName(),
                    "world", player.getWorld().getName(), "permissions", permissions,
                    "deniedCommands", denied, "at", Instant.now().toString());
        });
    }

    private void announce(String actor, PolicyChanges changes) {
        // Nothing is sent when the candidate produced no changes; the settings placeholder stays
        // empty unless settings changed.
        if (changes.total() == 0) return;
        Component message = language.message("messages.changes-applied", Map.of(
                "actor", actor,
                "total", changes.total(),
                "rules", changes.rules(),
                "aliases", changes.aliases(),
                "completions", changes.completions(),
                "groups", changes.groups(),
                "settings", changes.settings() ? language.plain("messages.changes-settings") : ""));
        Bukkit.getConsoleSender().sendMessage(message);
        // Sent to the console and to each online player holding nexacmd.notify.
        Bukkit.getOnlinePlayers().stream().filter(player -> player.hasPermission("nexacmd.notify"))
                .forEach(player -> player.sendMessage(message));
    }

    /**
     * Disabled aliases are skipped. An alias name may not collide with a non-alias command;
     * existing AliasCommands are allowed because rebuildAliases replaces them. The target root, as
     * PolicyEngine.root returns it, must be either another alias in this policy or a registered
     * non-alias command.
     */
    private void validateAliases(Policy value) { for (Policy.Alias a : value.aliases()) {
        if (!a.enabled()) continue;
        Command existing = Bukkit.getCommandMap().getCommand(a.alias());
        if (existing != null && !(existing instanceof AliasCommand)) throw new IllegalArgumentException(language.plain("errors.alias-exists", Map.of("command", a.alias())));
        String target = PolicyEngine.root(a.target());
        if (PolicyEngine.alias(value, target).isEmpty()) {
            Command command = Bukkit.getCommandMap().getCommand(target);
            if (command == null || command instanceof AliasCommand) throw new IllegalArgumentException(language.plain("errors.alias-target-missing", Map.of("command", target)));
        }
    }}
    /**
     * Keys are collected into a list before removal so the known-commands map is not changed while
     * it is being streamed. Matching on owner catches every key pointing at one of this instance's
     * aliases, including any label with the nexacmd prefix that register may add.
     */
    private void removeAliases() {
        var known = Bukkit.getCommandMap().getKnownCommands();
        known.entrySet().stream().filter(e -> e.getValue() instanceof AliasCommand a && a.owner == this)
                .map(Map.Entry::getKey).toList().forEach(known::remove);
        registered.values().forEach(c -> c.unregister(Bukkit.getCommandMap())); registered.clear();
    }
    /**
     * Old aliases are removed first, then each alias that PolicyEngine.alias finds in the live
     * policy is registered under the fallback prefix "nexacmd" and tracked in registered.
     */
    private void rebuildAliases() { removeAliases(); for (Policy.Alias a : policy.aliases()) if (PolicyEngine.alias(policy, a.alias()).isPresent()) { AliasCommand command = new AliasCommand(a); Bukkit.getCommandMap().register("nexacmd", command); registered.put(a.alias(), command); } }

    /**
     * Passes both the typed command and its canonical name, plus the player's world and permission
     * check, so rules can match either form.
     */
    public boolean hidden(Player player, String command) { return PolicyEngine.hidden(policy, command, canonical(command), player.getWorld().getName(), player::hasPermission); }
    public boolean blocked(Player player, String command) { return PolicyEngine.blocked(policy, command, canonical(command), player.getWorld().getName(), player::hasPermission); }
    /**
     * Returns the registered name of the command the root resolves to, or the root itself when
     * nothing is registered. For example, if the map resolves "tp" to a command named "teleport",
     * canonical("tp x") yields "teleport".
     */
    public String canonical(String input) { Command command = Bukkit.getCommandMap().getCommand(PolicyEngine.root(input)); return command == null ? PolicyEngine.root(input) : command.getName(); }
    /**
     * Revokes the player's sessions both locally and at the relay.
     */
    public void revokeOwner(Player player) { String owner = player.getUniqueId().toString(); sessions.revokeOwner(owner); if (relay != null) relay.revokeOwner(owner); }
    /**
     * Only the command root is logged. A blank custom message falls back to the localized default.
     * Display "none" sends nothing, "action_bar" uses the action bar for players and chat for
     * everyone else, and any other value uses chat.
     */
    public void denied(CommandSender sender, String command) { if (policy.settings().logBlockedCommands()) getLogger().info(sender.getName() + " attempted blocked command /" + PolicyEngine.root(command)); Component message = policy.settings().blockedMessage().isBlank() ? language.message("messages.command-blocked") : language.format(policy.settings().blockedMessage()); switch (policy.settings().blockedMessageDisplay()) { case "none" -> {} case "action_bar" -> { if (sender instanceof Player player) player.sendActionBar(message); else sender.sendMessage(message); } default -> sender.sendMessage(message); } }
    /**
     * Returns true without dispatching when the target is unknown or its permission test fails;
     * testPermission sends its own denial message. Otherwise it returns the dispatch result.
     */
    private boolean dispatchTarget(CommandSender sender, String resolved) {
        Command target = Bukkit.getCommandMap().getCommand(PolicyEngine.root(resolved));
        return target == null || !target.testPermission(sender) || Bukkit.dispatchCommand(sender, resolved);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("nexacmd.admin")) { sender.sendMessage(language.message("messages.no-permission")); return true; }
        // No arguments and unknown actions both fall through to the help text.
        String action = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        try { switch (action) {
            // Earlier relay sessions for the same owner are revoked before a new token is made.
            // Session length is clamped to 1–120 minutes (default 30), and the session limit to
            // 1–20.
            case "editor" -> { if (relay == null) { sender.sendMessage(language.message("messages.editor-disabled")); return true; }
                String owner = sender instanceof Player p ? p.getUniqueId().toString() : "console";
                if (relay != null) relay.revokeOwner(owner);
                int minutes = Math.clamp(getConfig().getInt("web.session-minutes", 30), 1, 120);
                String token = sessions.create(owner, sender.getName(), minutes, Math.clamp(getConfig().getInt("web.max-sessions", 20), 1, 20));
                if (relay != null) {
                    sender.sendMessage(language.message("messages.editor-preparing"));
                    // The relay callback may complete on another thread, so it checks the plugin
                    // is still enabled and then moves to the main thread. Errors are reported only
                    // to the console or to a player who is still online.
                    relay.open(token).whenComplete((url, error) -> {
                        if (!isEnabled()) return;
                        Bukkit.getScheduler().runTask(this, () -> {
                            if (error != null) {
                                if (!(sender instanceof Player player) || player.isOnline()) {
                                    sender.sendMessage(language.message("messages.editor-unavailable"));
                                }
                                return;
                            }
                            Sessions.Session current = sessions.get(token);
                            // The session is checked again, because it may have expired or its
                            // owner may have lost permission while the relay was opening.
                            if (current == null || !authorizedNow(current)) { sessions.revoke(token); return; }
                            sendEditorLink(sender, url, minutes);
                        });
                    });
                }
            }
            // Reload re-reads config and language, then runs the stored policy through apply. That
            // bumps the revision, rebuilds aliases and announces any differences from the live
            // policy.
            case "reload" -> { reloadConfig(); language.reload(getConfig().getString("language", "en")); getCommand("nexacmd").permissionMessage(language.message("messages.no-permission")); apply(store.load(), sender.getName()); sender.sendMessage(language.message("messages.reloaded")); }
            // Clears every local session and, when the relay exists, every relay session.
            case "revoke" -> { sessions.clear(); if (relay != null) relay.revokeAll(); sender.sendMessage(language.message("messages.revoked")); }
            case "status" -> { sender.sendMessage(language.message("messages.status", Map.of(
                    "version", getPluginMeta().getVersion(), "revision", policy.revision(),
                    "rules", policy.rules().size(), "aliases", policy.aliases().size(),
                    "groups", policy.groups().size())));
                    sender.sendMessage(language.message("messages.beta-notice")); }
            default -> { sender.sendMessage(language.message("messages.help")); sender.sendMessage(language.message("messages.beta-notice")); }
        } } catch (Exception e) { sender.sendMessage(language.message("messages.error", Map.of("error", Objects.toString(e.getMessage(), "Unexpected error.")))); }
        return true;
    }

    private void sendEditorLink(CommandSender sender, String url, int minutes) {
        sender.sendMessage(language.message("messages.beta-notice"));
        sender.sendMessage(language.message("messages.editor-link")
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(language.message("messages.editor-hover", Map.of("minutes", minutes))));
        // The console cannot click, so it also gets the raw URL.
        if (!(sender instanceof Player)) sender.sendMessage(language.message("messages.editor-url", Map.of("url", url)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only the first argument, by case-insensitive prefix, and only for admins.
        return sender.hasPermission("nexacmd.admin") && args.length == 1
                ? List.of("editor", "reload", "status", "revoke").stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList()
                : List.of();
    }

    /**
     * Owner records the creating plugin instance so removeAliases can tell these commands apart
     * from other alias commands.
     */
    private final class AliasCommand extends Command {
        private final NexaCMD owner = NexaCMD.this;
        /**
         * A permission is set only when the alias defines a non-blank one.
         */
        AliasCommand(Policy.Alias alias) { super(alias.alias(), "NexaCMD alias", "/" + alias.alias(), List.of()); if (!alias.permission().isBlank()) setPermission(alias.permission()); permissionMessage(language.message("messages.no-permission")); }
        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            // testPermission sends the denial itself; returning true suppresses the usage message.
            if (!testPermission(sender)) return true;
            if (PolicyEngine.alias(policy, getName(), sender::hasPermission).isEmpty()) { denied(sender, getName()); return true; }
            String resolved = getName() + (args.length == 0 ? "" : " " + String.join(" ", args));
            // Follow chained aliases, at most 16 levels deep.
            for (int depth = 0; depth < 16; depth++) {
                if (sender instanceof Player player && blocked(player, resolved)) { denied(sender, resolved); return true; }
                Policy.Alias next = PolicyEngine.alias(policy, PolicyEngine.root(resolved), sender::hasPermission).orElse(null);
                if (next == null) {
                    if (PolicyEngine.alias(policy, PolicyEngine.root(resolved)).isPresent()) { denied(sender, resolved); return true; }
                    return dispatchTarget(sender, resolved);
                }
                if (!next.permission().isBlank() && !sender.hasPermission(next.permission())) { denied(sender, resolved); return true; }
                resolved = PolicyEngine.expand(next, resolved);
            }
            // Reached only after 16 expansions. The string is dispatched only if it is not an
            // alias the sender may use and, for players, is not blocked; otherwise it is denied.
            if (PolicyEngine.alias(policy, resolved, sender::hasPermission).isEmpty()
                    && (!(sender instanceof Player player) || !blocked(player, resolved))) {
                return dispatchTarget(sender, resolved);
            }
            denied(sender, resolved);
            return true;
        }
        @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // Senders without the alias permission get no suggestions; others get PolicyEngine
            // completions for the alias and its arguments.
            if (!testPermissionSilent(sender)) return List.of();
            return PolicyEngine.complete(policy, alias + " " + String.join(" ", args), List.of(), sender::hasPermission);
        }
    }
}
