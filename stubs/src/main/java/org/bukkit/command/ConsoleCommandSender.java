// Stand-in for the Bukkit API (the host is not served): the console, which holds every permission.
package org.bukkit.command;

import java.util.function.Consumer;

public class ConsoleCommandSender implements CommandSender {
    private final Consumer<String> out;
    public ConsoleCommandSender(Consumer<String> out) { this.out = out; }
    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String message) { out.accept(message); }
    @Override public Spigot spigot() { return new Spigot(this); }
    @Override public boolean hasPermission(String node) { return true; }
    @Override public boolean isPermissionSet(String node) { return false; }
}
