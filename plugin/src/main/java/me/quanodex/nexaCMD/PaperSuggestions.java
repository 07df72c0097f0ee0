/*
 * Applies the command policy to asynchronous tab completion and to the Brigadier suggestions sent
 * to players. It uses CommandListener's per-player snapshot instead of live permission checks.
 * Both handlers blank everything when the typed command is hidden and drop hidden labels while the
 * first word is being typed. Otherwise they add or substitute policy-defined argument completions.
 * Players without a snapshot are left untouched.
 */
package me.quanodex.nexaCMD;

import com.destroystokyo.paper.event.brigadier.AsyncPlayerSendSuggestionsEvent;
import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;

import me.quanodex.nexaCMD.model.PolicyEngine;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

final class PaperSuggestions implements Listener {
    private final NexaCMD plugin;
    private final CommandListener listener;

    PaperSuggestions(NexaCMD plugin, CommandListener listener) {
        this.plugin = plugin;
        this.listener = listener;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void async(AsyncTabCompleteEvent e) {
        if (!e.isCommand() || !(e.getSender() instanceof Player p))
            return;
        var context = listener.context(p.getUniqueId());
        if (context == null)
            return;
        var policy = plugin.policy();
        var root = PolicyEngine.root(e.getBuffer());
        var canonical = context.canonical().getOrDefault(root, root);
        // A hidden command yields no completions, and marking the event handled stops the server
        // from computing its own.
        if (PolicyEngine.hidden(policy, e.getBuffer(), canonical, context.world(), context.permissions()::contains)) {
            e.setCompletions(List.of());
            e.setHandled(true);
            return;
        }
        if (PolicyEngine.customCompletion(policy, e.getBuffer(), context.permissions()::contains)) {
            var replace = PolicyEngine.replaceCompletion(policy, e.getBuffer(), context.permissions()::contains);
            // Policy completions are applied here only when they replace the list or another
            // listener already handled the event. Otherwise the synchronous completion in
            // CommandListener applies them later.
            if (replace || e.isHandled()) {
                var entries = PolicyEngine.complete(policy, e.getBuffer(), e.getCompletions(),
                        context.permissions()::contains);
                e.setCompletions(entries);
                e.setHandled(true);
            }
        }
        // When a suggestion's root has no known command name, this filter falls back to the whole
        // suggestion text, not its root.
        if (!e.getBuffer().contains(" "))
            e.setCompletions(e.getCompletions().stream().filter(s -> !PolicyEngine.hidden(policy, s,
                    context.canonical().getOrDefault(PolicyEngine.root(s), s), context.world(),
                    context.permissions()::contains)).toList());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void suggestions(AsyncPlayerSendSuggestionsEvent e) {
        var context = listener.context(e.getPlayer().getUniqueId());
        if (context == null)
            return;
        var policy = plugin.policy();
        var buffer = e.getBuffer();
        var root = PolicyEngine.root(buffer);
        var canonical = context.canonical().getOrDefault(root, root);
        if (PolicyEngine.hidden(policy, buffer, canonical, context.world(), context.permissions()::contains)) {
            // Keeps the original range but sends an empty list for it.
            e.setSuggestions(new Suggestions(e.getSuggestions().getRange(), List.of()));
            return;
        }
        if (!buffer.contains(" ")) {
            e.setSuggestions(new Suggestions(e.getSuggestions().getRange(), e.getSuggestions().getList().stream()
                    .filter(suggestion -> !PolicyEngine.hidden(policy, suggestion.getText(),
                            context.canonical().getOrDefault(PolicyEngine.root(suggestion.getText()), suggestion.getText()),
                            context.world(), context.permissions()::contains))
                    .toList()));
            return;
        }
        // Leave vanilla suggestions untouched unless a signature explicitly opts
        // into plugin-provided completion.
        if (!PolicyEngine.customCompletion(policy, buffer, context.permissions()::contains))
            return;
        var arg = buffer.replaceFirst("^/", "").split("\\s+", -1).length - 1;
        var replace = PolicyEngine.replaceCompletion(policy, buffer, context.permissions()::contains);
        // Finds the start of the last word. For example, "/warp ho" gives start 6, so the added
        // suggestions replace "ho"; a trailing space gives the buffer length and an empty word.
        var start = buffer.length();
        while (start > 0 && !Character.isWhitespace(buffer.charAt(start - 1)))
            start--;
        var builder = new SuggestionsBuilder(buffer, start);
        PolicyEngine.complete(policy, buffer, List.of(), context.permissions()::contains).forEach(builder::suggest);
        var extra = builder.build();
        // Replacing sends only the policy suggestions; otherwise they are merged with the existing
        // ones over their combined range.
        e.setSuggestions(replace ? extra : Suggestions.merge(buffer, List.of(e.getSuggestions(), extra)));
    }

}
