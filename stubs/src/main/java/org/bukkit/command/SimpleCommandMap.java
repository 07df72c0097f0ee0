// Stand-in for the Bukkit API (the host is not served): the server's label-to-command registry.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    private final Map<String, Command> knownCommands = new HashMap<>();

    /** Registers the name under the prefix always and bare when free; aliases likewise. */
    @Override public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean bare = label(prefix, command.getName(), command);
        for (String alias : command.getAliases()) label(prefix, alias, command);
        command.register(this);
        return bare;
    }

    private boolean label(String prefix, String label, Command command) {
        String key = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + key, command);
        return knownCommands.putIfAbsent(key, command) == null;
    }

    @Override public Command getCommand(String label) { return knownCommands.get(label.toLowerCase(Locale.ROOT)); }

    /** The live registry, as the host's own getKnownCommands hands it out. */
    public Map<String, Command> getKnownCommands() { return knownCommands; }

    @Override public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.strip().split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null) return false;
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** A line without a space completes labels the sender may use; otherwise the command completes its arguments. */
    @Override public List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            return knownCommands.entrySet().stream().filter(e -> e.getKey().startsWith(prefix) && e.getValue().testPermissionSilent(sender)).map(e -> "/" + e.getKey()).sorted().toList();
        }
        Command command = getCommand(line.substring(0, space));
        if (command == null) return List.of();
        List<String> result = command.tabComplete(sender, line.substring(0, space), line.substring(space + 1).split(" ", -1));
        return result == null ? List.of() : new ArrayList<>(result);
    }
}
