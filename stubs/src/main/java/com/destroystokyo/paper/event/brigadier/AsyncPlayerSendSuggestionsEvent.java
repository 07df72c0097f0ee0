// Stand-in for the Paper API (the host is not served).
package com.destroystokyo.paper.event.brigadier;

import com.mojang.brigadier.suggestion.Suggestions;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncPlayerSendSuggestionsEvent extends PlayerEvent implements Cancellable {
    private Suggestions suggestions;
    private final String buffer;
    private boolean cancelled;
    public AsyncPlayerSendSuggestionsEvent(Player player, Suggestions suggestions, String buffer) { super(player); this.suggestions = suggestions; this.buffer = buffer; }
    public Suggestions getSuggestions() { return suggestions; }
    public void setSuggestions(Suggestions suggestions) { this.suggestions = suggestions; }
    public String getBuffer() { return buffer; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
