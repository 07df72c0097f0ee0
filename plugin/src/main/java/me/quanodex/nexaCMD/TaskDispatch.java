/*
 * Picks the scheduler strategy for a plugin: the regionized one when the global region scheduler
 * class exists, and the classic main-thread one otherwise. Both sit behind one abstract API for
 * fire-and-forget, repeating and blocking calls.
 */
package me.quanodex.nexaCMD;

import java.util.concurrent.Callable;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public abstract class TaskDispatch {
    /**
     * Probes by class name, so a server lacking that API takes the false branch instead of
     * failing.
     */
    public static boolean regions() {
        try {
            Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static TaskDispatch create(Plugin plugin) {
        return regions() ? new RegionTasks(plugin) : new BukkitTasks(plugin);
    }

    public abstract void global(Runnable action);

    public abstract void sender(CommandSender sender, Runnable action);

    public abstract void repeat(Runnable action, long delay, long period);

    public abstract <T> T globalCall(Callable<T> action) throws Exception;

    public abstract <T> T playerCall(Player player, Callable<T> action) throws Exception;

}
