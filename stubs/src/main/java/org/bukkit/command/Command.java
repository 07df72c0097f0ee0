// Stand-in for the Bukkit API (the host is not served): a named command with aliases and a permission gate.
package org.bukkit.command;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;
    private String permission;
    private String permissionMessage;
    private CommandMap commandMap;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name; this.description = description; this.usageMessage = usageMessage; this.aliases = List.copyOf(aliases);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Without an own completer, the last argument completes to online player names. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // No arguments offer every online player here, where Bukkit returns an empty list; Bukkit
        // also hides players the sender cannot see and sorts the names.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usageMessage; }
    public List<String> getAliases() { return aliases; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getPermissionMessage() { return permissionMessage; }
    public void setPermissionMessage(String message) { this.permissionMessage = message; }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String node : permission.split(";")) if (target.hasPermission(node)) return true;
        return false;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        if (permissionMessage == null) target.sendMessage("I'm sorry, but you do not have permission to perform this command.");
        else if (!permissionMessage.isEmpty()) target.sendMessage(permissionMessage);
        return false;
    }

    /**
     * Always true here; Bukkit refuses, with false, while another map holds the command.
     */
    public boolean register(CommandMap map) { this.commandMap = map; return true; }
    public boolean unregister(CommandMap map) { if (commandMap != map) return false; commandMap = null; return true; }
}
