// Stand-in for the Bukkit API (the host is not served): a world is only its name here.
package org.bukkit;

public final class World {
    private final String name;
    public World(String name) { this.name = name; }
    public String getName() { return name; }
}
