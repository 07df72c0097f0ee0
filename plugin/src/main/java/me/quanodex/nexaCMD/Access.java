/*
 * Resolves three nexacmd.* nodes to ryocmd.* names, and any other node passes through unchanged.
 */
package me.quanodex.nexaCMD;

import java.util.Set;

import org.bukkit.permissions.Permissible;

public final class Access {
    private Access() {}

    public static String canonical(String node) {
        return Set.of("nexacmd.admin", "nexacmd.notify", "nexacmd.bypass").contains(node)
            ? "ryocmd." + node.substring("nexacmd.".length()) : node;
    }

    /**
     * For the three mapped nodes, an explicitly set ryocmd node wins, then an explicitly set
     * nexacmd node, and otherwise the ryocmd node's default applies; for example, nexacmd.admin
     * checks ryocmd.admin first.
     */
    public static boolean has(Permissible sender, String node) {
        String current = canonical(node);
        if (!Set.of("ryocmd.admin", "ryocmd.notify", "ryocmd.bypass").contains(current)) return sender.hasPermission(node);
        if (sender.isPermissionSet(current)) return sender.hasPermission(current);
        String legacy = "nexacmd." + current.substring("ryocmd.".length());
        if (sender.isPermissionSet(legacy)) return sender.hasPermission(legacy);
        return sender.hasPermission(current);
    }
}
