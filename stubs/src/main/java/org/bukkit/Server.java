// Stand-in for the Bukkit API (the host is not served): the running server with its players, worlds, command map,
// event bus and one main thread that both the Bukkit and the region schedulers run on.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> mainThread = new Thread(task, "Server thread"));
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>(List.of(new World("world"), new World("world_nether"), new World("world_the_end")));
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> pluginCommands = new ConcurrentHashMap<>();
    private final Consumer<String> out;
    private final ConsoleCommandSender console;

    public Server(Consumer<String> out) { this.out = out; this.console = new ConsoleCommandSender(out); }

    /**
     * Fixed name and version; a real server reports its own implementation.
     */
    public String getName() { return "StandIn"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public CommandMap getCommandMap() { return commandMap; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public List<World> getWorlds() { return List.copyOf(worlds); }
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }
    public World createWorld(String name) { World world = new World(name); worlds.add(world); return world; }
    /**
     * A snapshot taken at call time, where the Bukkit API returns a view that follows later joins
     * and quits.
     */
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayer(UUID id) { return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase()); }
    public void addPlayer(Player player) { players.put(player.getName().toLowerCase(), player); }
    public void removePlayer(Player player) { players.remove(player.getName().toLowerCase()); player.setOnline(false); }

    public boolean dispatchCommand(CommandSender sender, String line) {
        if (commandMap.dispatch(sender, line)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** plugin.yml permission defaults: true, false, op or not op; an undeclared node defaults to op. */
    public boolean permissionDefault(String node, boolean op) {
        // Only true, false and not op are read; other spellings Bukkit accepts, such as notop or
        // !op, fall to the op default here.
        return switch (permissionDefaults.getOrDefault(node.toLowerCase(), "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }
    public void declarePermission(String node, String value) { permissionDefaults.put(node.toLowerCase(), value.toLowerCase()); }

    public void registerPluginCommand(Plugin plugin, PluginCommand command) { pluginCommands.put(command.getName(), command); commandMap.register(plugin.getName(), command); }
    public PluginCommand getPluginCommand(Plugin plugin, String name) { PluginCommand command = pluginCommands.get(name); return command != null && command.getPlugin() == plugin ? command : null; }

    /** The labels a player may use, filtered by the plug-ins through PlayerCommandSendEvent. */
    public List<String> sendCommands(Player player) {
        List<String> labels = new ArrayList<>();
        commandMap.getKnownCommands().forEach((label, command) -> { if (command.testPermissionSilent(player)) labels.add(label); });
        PlayerCommandSendEvent event = pluginManager.callEvent(new PlayerCommandSendEvent(player, labels));
        return List.copyOf(new TreeSet<>(event.getCommands()));
    }

    public void deliver(Player player, String message) { out.accept("[" + player.getName() + "] " + message); }

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public void execute(Runnable task) { main.execute(guard(task)); }
    public <T> Future<T> submit(Callable<T> task) { return main.submit(task); }
    public void shutdown() { main.shutdown(); }

    private Runnable guard(Runnable task) {
        return () -> { try { task.run(); } catch (RuntimeException error) { out.accept("[SEVERE] Task failed: " + error); error.printStackTrace(System.out); } };
    }

    private ScheduledTask repeat(Runnable task, long delay, long period) {
        Future<?> future = main.scheduleAtFixedRate(guard(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    public BukkitScheduler getScheduler() {
        return new BukkitScheduler() {
            @Override public void runTask(Plugin plugin, Runnable task) { execute(task); }
            @Override public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { repeat(task, delay, period); }
            @Override public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) { return submit(task); }
        };
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return new GlobalRegionScheduler() {
            @Override public void execute(Plugin plugin, Runnable run) { Server.this.execute(run); }
            @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
                ScheduledTask[] self = new ScheduledTask[1];
                self[0] = repeat(() -> task.accept(self[0]), delay, period);
                return self[0];
            }
        };
    }

    public EntityScheduler entityScheduler(Player player) {
        return (plugin, task, retired) -> {
            if (!player.isOnline()) return null;
            // The handle's cancel does nothing, so a queued task still runs, whereas Paper's
            // cancel keeps a pending task from running. Tasks also run on the one main thread
            // here, not on a region thread.
            ScheduledTask handle = () -> {};
            execute(() -> { if (player.isOnline()) task.accept(handle); else if (retired != null) retired.run(); });
            return handle;
        };
    }
}
