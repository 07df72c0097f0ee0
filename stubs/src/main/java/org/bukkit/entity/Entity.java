// Stand-in for the Bukkit/Paper API (the host is not served).
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    World getWorld();
    EntityScheduler getScheduler();
}
