// Stand-in for the Bukkit API (the host is not served): a command from plugin.yml, run by the plug-in's executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String description, String usage, List<String> aliases, Plugin owner) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled owner just returns true here; Bukkit throws CommandException.
        if (!owner.isEnabled() || !testPermission(sender)) return true;
        // An unset executor means unhandled here; Bukkit defaults it to the owning plug-in.
        boolean handled = executor != null && executor.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) sender.sendMessage(getUsage().replace("<command>", label));
        return true;
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    @Override public Plugin getPlugin() { return owner; }
}
