// Stand-in for the Bukkit API (the host is not served): a joined player with a world, an op flag and set permissions.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements Entity, CommandSender {
    private final String name;
    private final UUID id;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile World world;
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile List<String> sentCommands = List.of();

    public Player(String name, World world) {
        this.name = name; this.world = world;
        // Always the offline-mode, name-based UUID here; an online-mode server uses the account's
        // UUID.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    /** Sets (true/false) or unsets (null) a permission node on this player. */
    public void setPermission(String node, Boolean value) { if (value == null) permissions.remove(node.toLowerCase()); else permissions.put(node.toLowerCase(), value); }
    @Override public boolean isPermissionSet(String node) { return permissions.containsKey(node.toLowerCase()); }
    @Override public boolean hasPermission(String node) {
        // Only the exact node counts here; Bukkit also grants the child nodes of a parent
        // permission that is set.
        Boolean set = permissions.get(node.toLowerCase());
        return set != null ? set : Bukkit.getServer().permissionDefault(node, op);
    }

    /** Resends the command list, which the host filters through PlayerCommandSendEvent. */
    public void updateCommands() { sentCommands = Bukkit.getServer().sendCommands(this); }
    public List<String> getSentCommands() { return sentCommands; }

    @Override public void sendMessage(String message) { Bukkit.getServer().deliver(this, message); }
    @Override public Spigot spigot() { return new Spigot(this); }
    @Override public EntityScheduler getScheduler() { return Bukkit.getServer().entityScheduler(this); }

    public static final class Spigot extends CommandSender.Spigot {
        private final Player player;
        Spigot(Player player) { super(player); this.player = player; }
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (position == ChatMessageType.ACTION_BAR) Bukkit.getServer().deliver(player, "[action bar] " + render(components));
            else sendMessage(components);
        }
    }
}
