// Stand-in for the Paper API (the host is not served).
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class AsyncTabCompleteEvent extends Event implements Cancellable {
    private final CommandSender sender;
    private final String buffer;
    private final boolean command;
    private List<String> completions = new ArrayList<>();
    private boolean handled;
    private boolean cancelled;
    public AsyncTabCompleteEvent(CommandSender sender, String buffer, boolean command) { this.sender = sender; this.buffer = buffer; this.command = command; }
    public CommandSender getSender() { return sender; }
    public String getBuffer() { return buffer; }
    public boolean isCommand() { return command; }
    /** A copy: changes reach the event only through setCompletions. */
    public List<String> getCompletions() { return new ArrayList<>(completions); }
    public void setCompletions(List<String> completions) { this.completions = new ArrayList<>(completions); }
    public boolean isHandled() { return handled; }
    public void setHandled(boolean handled) { this.handled = handled; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
