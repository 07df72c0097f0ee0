/*
 * Runs plugin work on the single Bukkit main thread. The per-sender and per-player variants ignore
 * their target and take the same path as global work.
 */
package me.quanodex.nexaCMD;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class BukkitTasks extends TaskDispatch {
    private final Plugin plugin;

    BukkitTasks(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void global(Runnable action) {
        Bukkit.getScheduler().runTask(plugin, action);
    }

    @Override
    public void sender(CommandSender sender, Runnable action) {
        global(action);
    }

    @Override
    public void repeat(Runnable action, long delay, long period) {
        Bukkit.getScheduler().runTaskTimer(plugin, action, delay, period);
    }

    @Override
    public <T> T globalCall(Callable<T> action) throws Exception {
        // Runs inline when already on the main thread, because waiting there for a queued task
        // would block the thread that has to run it.
        if (Bukkit.isPrimaryThread())
            return action.call();
        // Otherwise the call is queued and waited on for up to 10 seconds. A timeout or interrupt
        // cancels the pending task without interrupting it, and an interrupt also restores the
        // thread's flag. An exception thrown by the action arrives wrapped in ExecutionException.
        Future<T> future = Bukkit.getScheduler().callSyncMethod(plugin, action);
        try {
            return future.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException error) {
            future.cancel(false);
            throw error;
        } catch (InterruptedException error) {
            future.cancel(false);
            Thread.currentThread().interrupt();
            throw error;
        }
    }

    @Override
    public <T> T playerCall(Player player, Callable<T> action) throws Exception {
        return globalCall(action);
    }

}
