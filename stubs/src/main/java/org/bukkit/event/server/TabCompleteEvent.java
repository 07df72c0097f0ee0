// Stand-in for the Bukkit API (the host is not served).
package org.bukkit.event.server;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class TabCompleteEvent extends Event implements Cancellable {
    private final CommandSender sender;
    private final String buffer;
    private List<String> completions;
    private boolean cancelled;
    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) { this.sender = sender; this.buffer = buffer; this.completions = completions; }
    public CommandSender getSender() { return sender; }
    public String getBuffer() { return buffer; }
    public List<String> getCompletions() { return completions; }
    /**
     * A null list is stored here; Bukkit refuses it with IllegalArgumentException.
     */
    public void setCompletions(List<String> completions) { this.completions = completions; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
