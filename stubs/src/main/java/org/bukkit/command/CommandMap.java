// Stand-in for the Bukkit API (the host is not served).
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    Command getCommand(String label);
    boolean dispatch(CommandSender sender, String line);
    List<String> tabComplete(CommandSender sender, String line);
}
