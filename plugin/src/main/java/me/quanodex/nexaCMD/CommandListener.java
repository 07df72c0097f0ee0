/*
 * Keeps a snapshot for each online player of their world, the policy nodes they hold and the
 * label-to-command-name map. It uses that snapshot to prune the command tree sent to the client.
 * When any plugin is enabled or disabled, the registry is rebuilt and every player is refreshed; a
 * join or world change refreshes one player. Typed commands are checked against the policy at
 * highest priority and cancelled when blocked. They are optionally recorded for analytics at
 * monitor priority.
 */
package me.quanodex.nexaCMD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.quanodex.nexaCMD.model.LuckPermsGroups;
import me.quanodex.nexaCMD.model.Policy;
import me.quanodex.nexaCMD.model.PolicyEngine;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.TabCompleteEvent;

public final class CommandListener implements Listener {
    private final NexaCMD plugin;

    /**
     * The player's snapshot: world name, the subset of policy nodes they held at refresh time, and
     * the command-name map in force then.
     */
    record Context(String world, Set<String> permissions, Map<String, String> canonical) {}

    private final Map<UUID, Context> contexts = new ConcurrentHashMap<>();
    private volatile Policy cachedPolicy;
    private volatile Set<String> cachedNodes = Set.of();

    CommandListener(NexaCMD plugin) {
        this.plugin = plugin;
    }

    private volatile Map<String, Command> registry = Map.of();
    private volatile Map<String, String> names = Map.of();

    public Map<String, Command> commandSnapshot() {
        return registry;
    }

    /**
     * Copies the known commands first so that commandNames reads the new registry, then pushes the
     * new names out to every player.
     */
    public void refreshRegistry() {
        registry = Map.copyOf(plugin.knownCommands());
        names = commandNames();
        refreshAll();
    }

    public void refreshAll() {
        var nodes = permissionNodes();
        // The node set is computed once here and shared by every per-player task, and each task is
        // scheduled on that player's own dispatch path.
        Bukkit.getOnlinePlayers().forEach(p -> plugin.tasks.sender(p, () -> refresh(p, names, nodes)));
    }

    private Map<String, String> commandNames() {
        var names = new HashMap<String, String>();
        // Maps every registered label to its command's own name, so an alias label resolves to the
        // name of the command it points at.
        registry.forEach((name, command) -> names.put(name, command.getName()));
        return Map.copyOf(names);
    }

    // Every permission node the current policy refers to, cached per policy instance.
    private synchronized Set<String> permissionNodes() {
        var policy = plugin.policy();
        // This is an identity check, so a new Policy object rebuilds the set even when its content
        // is equal; synchronized keeps the cached policy and node set in step.
        if (policy == cachedPolicy)
            return cachedNodes;
        var nodes = new HashSet<String>();
        nodes.add(policy.settings().bypassPermission());
        policy.rules().forEach(r -> nodes.add(r.permission()));
        policy.aliases().forEach(a -> nodes.add(a.permission()));
        policy.groups().forEach(g -> nodes.add(g.permission()));
        nodes.remove("");
        cachedNodes = Set.copyOf(nodes);
        cachedPolicy = policy;
        return cachedNodes;
    }

    private void refresh(Player p) {
        refresh(p, names, permissionNodes());
    }

    // Resends the command tree only when the player's world or held nodes changed.
    private void refresh(Player p, Map<String, String> names, Set<String> requiredNodes) {
        var nodes = new HashSet<>(requiredNodes);
        // Keeps only the nodes the player holds, using the same nexacmd/ryocmd resolution as
        // command checks.
        nodes.removeIf(n -> !Access.has(p, n));
        var next = new Context(p.getWorld().getName(), Set.copyOf(nodes), names);
        // The context is replaced on every call, but a changed command-name map on its own does
        // not trigger a resend.
        var previous = contexts.put(p.getUniqueId(), next);
        if (previous == null || !previous.world().equals(next.world())
                || !previous.permissions().equals(next.permissions()))
            p.updateCommands();
    }

    @EventHandler
    public void pluginEnabled(PluginEnableEvent e) {
        plugin.tasks.global(this::refreshRegistry);
    }

    @EventHandler
    public void pluginDisabled(PluginDisableEvent e) {
        // The disable event fires for any plugin, and the registry is rebuilt only while this
        // plugin is still enabled.
        if (plugin.isEnabled())
            plugin.tasks.global(this::refreshRegistry);
    }

    @EventHandler
    public void join(PlayerJoinEvent e) {
        refresh(e.getPlayer());
    }

    @EventHandler
    public void world(PlayerChangedWorldEvent e) {
        refresh(e.getPlayer());
        e.getPlayer().updateCommands();
    }

    @EventHandler
    public void quit(PlayerQuitEvent e) {
        contexts.remove(e.getPlayer().getUniqueId());
        plugin.revokeOwner(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void commands(PlayerCommandSendEvent e) {
        // Before a player's first refresh there is no snapshot, so the command list goes out
        // unfiltered.
        var context = contexts.get(e.getPlayer().getUniqueId());
        if (context == null)
            return;
        var policy = plugin.policy();
        // Each entry's root label is mapped to its command name when known; otherwise it is
        // checked as sent.
        e.getCommands().removeIf(command -> PolicyEngine.hidden(policy, command,
                context.canonical().getOrDefault(PolicyEngine.root(command), PolicyEngine.root(command)),
                context.world(), context.permissions()::contains));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void execute(PlayerCommandPreprocessEvent e) {
        // Highest priority with ignoreCancelled, so commands already cancelled elsewhere are
        // neither re-checked nor reported as denied.
        if (plugin.blocked(e.getPlayer(), e.getMessage())) {
            e.setCancelled(true);
            plugin.denied(e.getPlayer(), e.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void count(PlayerCommandPreprocessEvent e) {
        // Monitor priority sees the final cancelled state, so blocked commands are recorded as
        // cancelled.
        if (plugin.earlyAccess())
            plugin.analytics.record(e.getMessage(), e.isCancelled(),
                    LuckPermsGroups.primary(e.getPlayer().getUniqueId()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void complete(TabCompleteEvent e) {
        if (!(e.getSender() instanceof Player p) || !e.getBuffer().startsWith("/"))
            return;
        if (plugin.hidden(p, e.getBuffer())) {
            e.setCompletions(List.of());
            return;
        }
        var values = new ArrayList<>(e.getCompletions());
        // Suggested labels are filtered only while the first word is being typed; argument
        // completions go on to the policy.
        if (!e.getBuffer().contains(" "))
            values.removeIf(s -> plugin.hidden(p, s));
        // Uses live permission checks here, not the cached snapshot.
        e.setCompletions(PolicyEngine.complete(plugin.policy(), e.getBuffer(), values, node -> Access.has(p, node)));
    }

    Context context(UUID id) {
        return contexts.get(id);
    }

}
