// Stand-in for the Bukkit API (the host is not served).
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String node);
    boolean isPermissionSet(String node);
}
