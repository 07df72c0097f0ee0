// Stand-in for the Bukkit API (the host is not served).
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
