// Stand-in for the Paper region scheduler API (the host is not served); the stand-in host runs it on its one main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Null when the entity is already retired (a player who left). */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
