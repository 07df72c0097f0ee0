/*
 * Routes plugin work through the regionized schedulers: global work goes to the global region, and
 * player work goes to the player's own entity scheduler. The blocking call helpers run the action
 * inline when the caller already owns the target. Otherwise they schedule it, pass the result back
 * through a CompletableFuture and wait up to 10 seconds.
 */
package me.quanodex.nexaCMD;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class RegionTasks extends TaskDispatch {
    private final Plugin plugin;
    /**
     * True only while an action submitted through global is running on this thread, which lets
     * globalCall detect that it is already on the global region.
     */
    private final ThreadLocal<Boolean> inGlobal = ThreadLocal.withInitial(() -> false);

    public RegionTasks(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void global(Runnable action) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
            inGlobal.set(true);
            try {
                action.run();
            } finally {
                inGlobal.remove();
            }
        });
    }

    @Override
    public void sender(CommandSender sender, Runnable action) {
        if (sender instanceof Player player)
            player.getScheduler().run(plugin, task -> action.run(), null);
        else
            global(action);
    }

    @Override
    public <T> T globalCall(Callable<T> action) throws Exception {
        if (inGlobal.get())
            return action.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        global(() -> complete(result, action));
        return await(result);
    }

    @Override
    public <T> T playerCall(Player player, Callable<T> action) throws Exception {
        if (Bukkit.isOwnedByCurrentRegion(player))
            return action.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        // run returns null when the player entity is already retired, so the task is never queued;
        // the retired callback covers a player who leaves before the task runs.
        if (player.getScheduler().run(plugin, task -> complete(result, action),
                () -> result.completeExceptionally(new IllegalArgumentException("Player disconnected.")))
                == null)
            throw new IllegalArgumentException("Player disconnected.");
        return await(result);
    }

    @Override
    public void repeat(Runnable action, long delay, long period) {
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, task -> action.run(), delay, period);
    }

    private static <T> void complete(CompletableFuture<T> result, Callable<T> action) {
        // Skips an action whose future has already finished, such as one cancelled after the
        // caller's timeout.
        if (result.isDone())
            return;
        try {
            result.complete(action.call());
        } catch (Throwable error) {
            // Any throwable, errors included, is handed to the waiting caller, where get wraps it
            // in ExecutionException.
            result.completeExceptionally(error);
        }
    }

    private static <T> T await(CompletableFuture<T> result) throws Exception {
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException error) {
            result.cancel(false);
            throw error;
        } catch (InterruptedException error) {
            result.cancel(false);
            Thread.currentThread().interrupt();
            throw error;
        }
    }

}
