/*
 * Immutable, versioned configuration for command hiding and blocking: global settings plus lists
 * of rules, aliases, completions and groups, each entry keyed by a string id. defaults builds a
 * fresh schema-3 policy at revision 0. revision copies a policy with a new revision number.
 * migrate lifts schema 1 or 2 data to schema 3.
 */
package me.quanodex.nexaCMD.model;

import java.util.List;

public record Policy(
        int schemaVersion,
        long revision,
        Settings settings,
        List<Rule> rules,
        List<Alias> aliases,
        List<Completion> completions,
        List<Group> groups) {
    public record Settings(
            boolean hideNamespaced,
            String bypassPermission,
            String blockedMessage,
            boolean aliasesVisible,
            String blockedMessageDisplay,
            boolean logBlockedCommands,
            boolean defaultHidden,
            boolean defaultBlocked) {}

    public record Rule(
            String id,
            String command,
            boolean hidden,
            boolean blocked,
            boolean enabled,
            String permission,
            List<String> worlds) {}

    public record Alias(String id, String alias, String target, String permission, boolean enabled) {}

    public record Completion(
            String id,
            String command,
            int position,
            List<String> suggestions,
            String mode,
            boolean enabled) {}

    public record Group(
            String id,
            String name,
            String permission,
            boolean enabled,
            List<String> rules,
            List<String> aliases,
            List<String> completions) {}

    /**
     * Starts with two enabled, hidden, unblocked rules for plugins and version, with no permission
     * and no world limits; nothing else is configured.
     */
    public static Policy defaults() {
        return new Policy(
                3,
                0L,
                new Settings(true, "nexacmd.bypass", "", true, "chat", false, false, false),
                List.of(
                        new Rule("default-plugins", "plugins", true, false, true, "", List.of()),
                        new Rule("default-version", "version", true, false, true, "", List.of())),
                List.of(),
                List.of(),
                List.of());
    }

    /**
     * Every other component is passed through by reference, so the lists are shared with this
     * policy and not copied.
     */
    public Policy revision(long next) {
        return new Policy(schemaVersion, next, settings, rules, aliases, completions, groups);
    }

    /**
     * Null input, a policy without settings, or any schema other than 1 or 2 comes back unchanged,
     * so calling this on a schema-3 policy does nothing.
     */
    public static Policy migrate(Policy value) {
        if (value == null || value.settings() == null || value.schemaVersion() < 1 || value.schemaVersion() > 2) {
            return value;
        }
        var old = value.settings();
        // Schema 1 gets aliasesVisible true, chat display and logging off, while schema 2 keeps
        // its own values for these; both get defaultHidden and defaultBlocked false and an empty
        // group list.
        var v1 = value.schemaVersion() == 1;
        return new Policy(
                3,
                value.revision(),
                new Settings(
                        old.hideNamespaced(),
                        old.bypassPermission(),
                        old.blockedMessage(),
                        v1 || old.aliasesVisible(),
                        v1 ? "chat" : old.blockedMessageDisplay(),
                        !v1 && old.logBlockedCommands(),
                        false,
                        false),
                value.rules(),
                value.aliases(),
                value.completions(),
                List.of());
    }
}
