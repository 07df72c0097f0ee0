/*
 * Applies the plugin's command policy to each player's command list, command execution and tab
 * completion. On join, world change or refreshAll, a per-player Context records the player's
 * world, which of the policy's permission nodes they hold, and a map from every known command
 * label to its command name. The async completion handlers read that cached Context instead of the
 * live player, and skip the player when no Context exists yet. The synchronous handlers ask the
 * plugin or PolicyEngine directly. Quitting drops the Context.
 */
package me.quanodex.nexaCMD;

import com.destroystokyo.paper.event.brigadier.AsyncPlayerSendSuggestionsEvent;
import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.quanodex.nexaCMD.model.Policy;
import me.quanodex.nexaCMD.model.PolicyEngine;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;

public final class CommandListener implements Listener {
    /**
     * Snapshot read by the async handlers: permissions holds only policy nodes the player had at
     * refresh time, so later permission changes are not seen until the next refresh.
     */
    private record Context(String world, Set<String> permissions, Map<String, String> canonical) {}

    private final NexaCMD plugin;
    /**
     * Concurrent map because it is written from main-thread events and read from the async
     * completion events.
     */
    private final Map<UUID, Context> contexts = new ConcurrentHashMap<>();

    CommandListener(NexaCMD plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the label map once and shares it across every online player instead of rebuilding it
     * per player.
     */
    public void refreshAll() {
        Map<String, String> names = commandNames();
        Bukkit.getOnlinePlayers().forEach(player -> refresh(player, names));
    }

    private Map<String, String> commandNames() {
        Map<String, String> names = new HashMap<>();
        Bukkit.getCommandMap().getKnownCommands().forEach((label, command) -> names.put(label, command.getName()));
        // An immutable copy, so all contexts can share one map that nobody can change afterwards.
        return Map.copyOf(names);
    }

    private void refresh(Player player) {
        refresh(player, commandNames());
    }

    /**
     * Gathers every permission node the policy mentions (bypass, rules, aliases, groups), then
     * keeps only those the player holds.
     */
    private void refresh(Player player, Map<String, String> names) {
        Set<String> nodes = new HashSet<>();
        Policy policy = plugin.policy();
        nodes.add(policy.settings().bypassPermission());
        policy.rules().forEach(rule -> nodes.add(rule.permission()));
        policy.aliases().forEach(alias -> nodes.add(alias.permission()));
        policy.groups().forEach(group -> nodes.add(group.permission()));
        // Drops the empty node, which appears when a policy entry has no permission, so it is
        // never tested with hasPermission.
        nodes.remove("");
        nodes.removeIf(node -> !player.hasPermission(node));
        Context next = new Context(player.getWorld().getName(), Set.copyOf(nodes), names);
        Context previous = contexts.put(player.getUniqueId(), next);
        // Resends the command tree only when an existing context changed. For example, a player
        // who just gained a rule's permission gets a different set and is updated. The first
        // refresh, with no previous context, sends nothing here.
        if (previous != null && (!previous.world().equals(next.world()) || !previous.permissions().equals(next.permissions()))) {
            player.updateCommands();
        }
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        refresh(event.getPlayer());
    }

    @EventHandler
    public void world(PlayerChangedWorldEvent event) {
        refresh(event.getPlayer());
        event.getPlayer().updateCommands();
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        contexts.remove(event.getPlayer().getUniqueId());
        plugin.revokeOwner(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void commands(PlayerCommandSendEvent event) {
        // HIGHEST priority, so the filter runs after lower-priority listeners have changed the
        // command list.
        event.getCommands().removeIf(command -> plugin.hidden(event.getPlayer(), command));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void execute(PlayerCommandPreprocessEvent event) {
        if (plugin.blocked(event.getPlayer(), event.getMessage())) {
            event.setCancelled(true);
            plugin.denied(event.getPlayer(), event.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void complete(TabCompleteEvent event) {
        // Only players typing a slash command are filtered; console and chat completions are left
        // as they are.
        if (!(event.getSender() instanceof Player player) || !event.getBuffer().startsWith("/")) {
            return;
        }
        if (plugin.hidden(player, event.getBuffer())) {
            event.setCompletions(List.of());
            return;
        }
        List<String> values = new ArrayList<>(event.getCompletions());
        // With no space the player is still typing the command label, so each completion is a
        // command name and is checked for visibility itself.
        if (!event.getBuffer().contains(" ")) {
            values.removeIf(value -> plugin.hidden(player, value));
        }
        event.setCompletions(PolicyEngine.complete(plugin.policy(), event.getBuffer(), values, player::hasPermission));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void async(AsyncTabCompleteEvent event) {
        if (!event.isCommand() || !(event.getSender() instanceof Player player)) {
            return;
        }
        Context context = contexts.get(player.getUniqueId());
        if (context == null) {
            return;
        }
        Policy policy = plugin.policy();
        // Resolves the typed root to its command's real name, so an alias label is judged like its
        // command. An unknown root falls back to itself.
        String canonical = context.canonical().getOrDefault(PolicyEngine.root(event.getBuffer()), PolicyEngine.root(event.getBuffer()));
        if (PolicyEngine.hidden(policy, event.getBuffer(), canonical, context.world(), context.permissions()::contains)) {
            event.setCompletions(List.of());
            event.setHandled(true);
            return;
        }
        if (PolicyEngine.customCompletion(policy, event.getBuffer(), context.permissions()::contains)) {
            boolean replace = PolicyEngine.replaceCompletion(policy, event.getBuffer(), context.permissions()::contains);
            // Custom completions replace the list when the policy says so, or when another
            // listener has already handled the event. Otherwise the normal completion path stays
            // in charge.
            if (replace || event.isHandled()) {
                event.setCompletions(PolicyEngine.complete(policy, event.getBuffer(), event.getCompletions(), context.permissions()::contains));
                event.setHandled(true);
            }
        }
        // Filtering root labels runs even after custom completions, since those could include
        // hidden command names.
        if (!event.getBuffer().contains(" ")) {
            event.setCompletions(event.getCompletions().stream().filter(value -> !PolicyEngine.hidden(policy, value, context.canonical().getOrDefault(PolicyEngine.root(value), value), context.world(), context.permissions()::contains)).toList());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void suggestions(AsyncPlayerSendSuggestionsEvent event) {
        Context context = contexts.get(event.getPlayer().getUniqueId());
        if (context == null) {
            return;
        }
        Policy policy = plugin.policy();
        String buffer = event.getBuffer();
        String canonical = context.canonical().getOrDefault(PolicyEngine.root(buffer),PolicyEngine.root(buffer));
        if (PolicyEngine.hidden(policy, buffer, canonical, context.world(), context.permissions()::contains)) {
            // Keeps the original range but sends no suggestions, so a hidden command reveals
            // nothing.
            event.setSuggestions(new Suggestions(event.getSuggestions().getRange(), List.of()));
            return;
        }
        if (!buffer.contains(" ")) {
            event.setSuggestions(new Suggestions(event.getSuggestions().getRange(), event.getSuggestions().getList().stream().filter(suggestion -> !PolicyEngine.hidden(policy, suggestion.getText(), context.canonical().getOrDefault(PolicyEngine.root(suggestion.getText()), suggestion.getText()), context.world(), context.permissions()::contains)).toList()));
            return;
        }
        // Past the label, only commands with custom completion in the policy are changed here; the
        // others keep the server's suggestions.
        if (!PolicyEngine.customCompletion(policy, buffer, context.permissions()::contains)) {
            return;
        }
        int position = buffer.replaceFirst("^/", "").split("\\s+", -1).length - 1;
        boolean replace = PolicyEngine.replaceCompletion(policy, buffer, context.permissions()::contains);
        // Start of the word currently being typed
        int start = buffer.length();
        // Walks back to the last whitespace. For "/cmd arg pa" (length 11) start stops at 9, the
        // 'p'. A trailing space leaves start at the buffer length, an empty word.
        while (start > 0 && !Character.isWhitespace(buffer.charAt(start - 1))) {
            start--;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(buffer, start);
        PolicyEngine.complete(policy, buffer, List.of(), context.permissions()::contains).forEach(builder::suggest);
        Suggestions custom = builder.build();
        // Replacing discards the server's suggestions. Merging combines both lists over a range
        // that covers both.
        event.setSuggestions(replace ? custom : Suggestions.merge(buffer,List.of(event.getSuggestions(), custom)));
    }
}
