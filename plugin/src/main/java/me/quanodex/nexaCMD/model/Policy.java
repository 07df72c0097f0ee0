/*
 * Immutable command policy holding settings plus rules, aliases, completions and groups, with each
 * list copied into an unmodifiable list on construction. defaults builds the schema-3 starting
 * policy, revision returns a copy with a new revision number, and migrate upgrades schema 1 and 2
 * values to schema 3.
 */
package me.quanodex.nexaCMD.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record Policy(int schemaVersion, long revision, Policy.Settings settings, List<Policy.Rule> rules, List<Policy.Alias> aliases, List<Policy.Completion> completions, List<Policy.Group> groups) {
    public Policy {
        rules = freeze(rules);
        aliases = freeze(aliases);
        completions = freeze(completions);
        groups = freeze(groups);
    }

    private static <T> List<T> freeze(List<T> list) {
        // Copying before wrapping keeps later changes to the caller's list out; null passes
        // through unchanged, so readers must still handle null lists.
        return list == null ? null : Collections.unmodifiableList(new ArrayList<>(list));
    }

    public record Settings(boolean hideNamespaced, String bypassPermission, String blockedMessage, boolean aliasesVisible, String blockedMessageDisplay, boolean logBlockedCommands, boolean defaultHidden, boolean defaultBlocked) { }
    public record Rule(String id, String command, boolean hidden, boolean blocked, boolean enabled, String permission, List<String> worlds) { public Rule { worlds = freeze(worlds); } }
    public record Alias(String id, String alias, String target, String permission, boolean enabled) { }
    public record Completion(String id, String command, int position, List<String> suggestions, String mode, boolean enabled) { public Completion { suggestions = freeze(suggestions); } }
    public record Group(String id, String name, String permission, boolean enabled, List<String> rules, List<String> aliases, List<String> completions) { public Group { rules = freeze(rules); aliases = freeze(aliases); completions = freeze(completions); } }

    public static Policy defaults() {
        // Schema 3 at revision 0, with enabled rules that hide "plugins" and "version" without
        // blocking them.
        return new Policy(3, 0, new Settings(true, "ryocmd.bypass", "", true, "chat", false, false, false),
                List.of(new Rule("default-plugins", "plugins", true, false, true, "", List.of()),
                        new Rule("default-version", "version", true, false, true, "", List.of())),
                List.of(), List.of(), List.of());
    }
    public Policy revision(long next) { return new Policy(schemaVersion, next, settings, rules, aliases, completions, groups); }
    /**
     * Compares everything except the revision by resetting both sides to revision 0 and using
     * record equality, which compares lists element by element.
     */
    public boolean sameContent(Policy other) { return other != null && revision(0).equals(other.revision(0)); }
    public static Policy migrate(Policy value) {
        // Null values, missing settings and schemas outside 1 to 2 come back unchanged, so schema
        // 3 input passes through as is.
        if (value == null || value.settings() == null || value.schemaVersion() < 1 || value.schemaVersion() > 2) return value;
        var old = value.settings(); var v1 = value.schemaVersion() == 1;
        // Schema 1 forces aliasesVisible to true, the display to "chat" and logging off, while
        // schema 2 keeps its own values; both default flags become false and groups start empty.
        return new Policy(3, value.revision(), new Settings(old.hideNamespaced(), old.bypassPermission(), old.blockedMessage(),
                v1 || old.aliasesVisible(), v1 ? "chat" : old.blockedMessageDisplay(), !v1 && old.logBlockedCommands(),
                false, false), value.rules(), value.aliases(), value.completions(), List.of());
    }
}
