/*
 * Looks up a player's primary LuckPerms group, falling back to "unassigned" when the user is not
 * loaded or the LuckPerms API is absent or not ready.
 */
package me.quanodex.nexaCMD.model;

import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

public final class LuckPermsGroups {
    private LuckPermsGroups() { }

    public static String primary(UUID id) {
        try {
            User user = LuckPermsProvider.get().getUserManager().getUser(id);
            return user == null ? "unassigned" : user.getPrimaryGroup();
        } catch (IllegalStateException | LinkageError unavailable) {
            return "unassigned";
        }
    }
}
