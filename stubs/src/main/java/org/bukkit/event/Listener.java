// Stand-in for the Bukkit API (the host is not served).
package org.bukkit.event;

public interface Listener {}
