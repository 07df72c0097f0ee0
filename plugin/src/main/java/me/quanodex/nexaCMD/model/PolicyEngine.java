package me.quanodex.nexaCMD.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class PolicyEngine {
    private static final Pattern LABEL = Pattern.compile("[a-z0-9_][a-z0-9_.:-]{0,63}");
    private static volatile GroupIndex cachedGroups;
    private record GroupIndex(Policy policy, Map<String, Policy.Group> rules, Map<String, Policy.Group> aliases, Map<String, Policy.Group> completions) {}
    private PolicyEngine() {}

    public static String root(String command) {
        String value = command.stripLeading(); int start = value.startsWith("/") ? 1 : 0, end = start;
        // The label ends at the first ASCII space, tab, line feed, carriage return, form feed or vertical tab.
        while (end < value.length()) { char c = value.charAt(end); if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\u000b') break; end++; }
        return value.substring(start, end).toLowerCase(Locale.ROOT);
    }
    public static String bare(String command) { String root = root(command); return root.substring(root.lastIndexOf(':') + 1); }
    public static boolean matches(String pattern, String command) {
        String value = pattern.contains(":") ? root(command) : bare(command);
        return pattern.endsWith("*") ? value.startsWith(pattern.substring(0, pattern.length() - 1)) : pattern.equals(value);
    }
    public static boolean applies(Policy.Rule rule, String command, String world, Predicate<String> permission) {
        return rule.enabled() && matches(rule.command(), command)
                && (rule.worlds().isEmpty() || rule.worlds().contains(world))
                && (rule.permission().isBlank() || permission.test(rule.permission()));
    }

    private static Optional<Policy.Group> group(Policy p, String type, String id) {
        GroupIndex index = cachedGroups;
        if (index == null || index.policy() != p) {
            Map<String, Policy.Group> rules = new HashMap<>(), aliases = new HashMap<>(), completions = new HashMap<>();
            for (Policy.Group g : p.groups()) { g.rules().forEach(key -> rules.putIfAbsent(key, g)); g.aliases().forEach(key -> aliases.putIfAbsent(key, g)); g.completions().forEach(key -> completions.putIfAbsent(key, g)); }
            // Rebuild the index whenever a different policy instance is seen.
            cachedGroups = index = new GroupIndex(p, Collections.unmodifiableMap(rules), Collections.unmodifiableMap(aliases), Collections.unmodifiableMap(completions));
        }
        return Optional.ofNullable(switch (type) { case "rule" -> index.rules().get(id); case "alias" -> index.aliases().get(id); case "completion" -> index.completions().get(id); default -> null; });
    }

    private static boolean groupAllows(Policy p, String type, String id, Predicate<String> permission) {
        return group(p, type, id).map(g -> g.enabled() && (g.permission().isBlank() || permission.test(g.permission()))).orElse(true);
    }
    private static boolean ruleApplies(Policy p, Policy.Rule rule, String command, String world, Predicate<String> permission) {
        return applies(rule, command, world, permission) && groupAllows(p, "rule", rule.id(), permission);
    }

    public static boolean blocked(Policy p, String command, String world, Predicate<String> permission) { return blocked(p, command, command, world, permission); }

    public static boolean blocked(Policy p, String command, String canonical, String world, Predicate<String> permission) {
        if (bypass(p, permission)) return false;
        if (Set.of("ryocmd", "rcmd", "nexacmd", "ncmd").contains(bare(command))) return false;
        List<Policy.Rule> matching = p.rules().stream().filter(r -> ruleApplies(p, r, command, world, permission) || (!command.equals(canonical) && ruleApplies(p, r, canonical, world, permission))).toList();
        boolean registeredAlias = alias(p, command, permission).isPresent();
        return matching.stream().anyMatch(Policy.Rule::blocked) || (p.settings().defaultBlocked() && matching.isEmpty() && !registeredAlias);
    }

    public static boolean hidden(Policy p, String command, String world, Predicate<String> permission) { return hidden(p, command, command, world, permission); }

    public static boolean hidden(Policy p, String command, String canonical, String world, Predicate<String> permission) {
        if (bypass(p, permission)) return false;
        if (Set.of("ryocmd", "rcmd", "nexacmd", "ncmd").contains(bare(command))) return false;
        // An alias the sender is not allowed to use stays hidden regardless of rules.
        Optional<Policy.Alias> anyAlias = aliasDefinition(p, command);
        if (anyAlias.isPresent() && alias(p, command, permission).isEmpty()) return true;
        List<Policy.Rule> matching = p.rules().stream().filter(r -> ruleApplies(p, r, command, world, permission) || (!command.equals(canonical) && ruleApplies(p, r, canonical, world, permission))).toList();
        return (p.settings().hideNamespaced() && root(command).contains(":"))
                || (!p.settings().aliasesVisible() && anyAlias.isPresent())
                || matching.stream().anyMatch(r -> r.hidden() || r.blocked())
                || (p.settings().defaultHidden() && matching.isEmpty() && anyAlias.isEmpty());
    }

    public static boolean bypass(Policy p, Predicate<String> permission) { return !p.settings().bypassPermission().isBlank() && permission.test(p.settings().bypassPermission()); }
    public static Optional<Policy.Alias> alias(Policy p, String label) { return aliasDefinition(p, label).filter(a -> group(p, "alias", a.id()).map(Policy.Group::enabled).orElse(true)); }

    public static Optional<Policy.Alias> alias(Policy p, String label, Predicate<String> permission) { return aliasDefinition(p, label).filter(a -> groupAllows(p, "alias", a.id(), permission)); }

    private static Optional<Policy.Alias> aliasDefinition(Policy p, String label) {
        String root = root(label); if (root.startsWith("ryocmd:") || root.startsWith("nexacmd:")) root = bare(root);
        String key = root;
        return p.aliases().stream().filter(a -> a.enabled() && a.alias().equals(key)).findFirst();
    }
    public static String expand(Policy.Alias alias, String input) {
        String[] parts = input.strip().split("\\s+", 2); String args = parts.length > 1 ? parts[1] : ""; String target = alias.target();
        return (target.contains("{args}") ? target.replace("{args}", args) : target + (args.isEmpty() ? "" : " " + args)).strip();
    }

    public static List<String> complete(Policy p, String buffer, List<String> originals, Predicate<String> permission) {
        String cleaned = buffer.replaceFirst("^/", ""); String[] parts = cleaned.split("\\s+", -1); if (parts.length < 2) return originals;
        int position = parts.length - 1; String prefix = parts[parts.length - 1].toLowerCase(Locale.ROOT); LinkedHashSet<String> result = new LinkedHashSet<>(originals);
        // Ungrouped completions are applied before grouped ones.
        for (boolean scoped : List.of(false, true)) {
            List<Policy.Completion> layer = p.completions().stream().filter(c -> c.enabled()
                    && group(p, "completion", c.id()).isPresent() == scoped
                    && groupAllows(p, "completion", c.id(), permission)
                    && c.position() == position && matches(c.command(), parts[0])).toList();
            if (layer.stream().anyMatch(c -> c.mode().equals("replace"))) result.clear();
            for (Policy.Completion c : layer) c.suggestions().stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).forEach(result::add);
        }
        return List.copyOf(result);
    }
    public static List<String> complete(Policy p, String buffer, List<String> originals) { return complete(p, buffer, originals, ignored -> false); }
    public static boolean customCompletion(Policy p, String buffer, Predicate<String> permission) {
        String[] parts = buffer.replaceFirst("^/", "").split("\\s+", -1); return parts.length > 1 && p.completions().stream().anyMatch(c -> c.enabled() && groupAllows(p, "completion", c.id(), permission) && c.position() == parts.length - 1 && matches(c.command(), parts[0]));
    }
    public static boolean replaceCompletion(Policy p, String buffer, Predicate<String> permission) {
        // Only a replace completion for the argument currently being typed counts.
        String[] parts = buffer.replaceFirst("^/", "").split("\\s+", -1);
        return parts.length > 1 && p.completions().stream().anyMatch(c -> c.enabled() && c.mode().equals("replace") && groupAllows(p, "completion", c.id(), permission) && c.position() == parts.length - 1 && matches(c.command(), parts[0]));
    }

    public static void validate(Policy p) {
        require(p != null && p.schemaVersion() == 3 && p.revision() >= 0, "Invalid configuration format.");
        require(p.settings() != null && p.rules() != null && p.aliases() != null && p.completions() != null && p.groups() != null, "Missing configuration section.");
        text(p.settings().bypassPermission(), 128); text(p.settings().blockedMessage(), 256);
        require(Set.of("chat", "action_bar", "none").contains(p.settings().blockedMessageDisplay()), "Invalid blocked message display.");
        require(p.rules().size() <= 500 && p.aliases().size() <= 200 && p.completions().size() <= 500, "Rule limit exceeded.");
        require(p.groups().size() <= 100, "At most 100 groups are allowed."); for (Policy.Group g : p.groups()) require(g != null && g.rules() != null && g.aliases() != null && g.completions() != null, "Invalid group members.");
        Set<String> ids = new HashSet<>(), labels = new HashSet<>(), completions = new HashSet<>();
        for (Policy.Rule r : p.rules()) { require(r != null, "Empty rule."); id(r.id(), ids); label(r.command(), true); text(r.permission(), 128);
            require(r.worlds() != null && r.worlds().size() <= 50, "Invalid worlds."); r.worlds().forEach(w -> text(w, 128)); }
        for (Policy.Alias a : p.aliases()) { require(a != null, "Empty alias."); id(a.id(), ids); label(a.alias(), false);
            require(!a.alias().contains(":") && !Set.of("ryocmd", "rcmd", "nexacmd", "ncmd").contains(a.alias()), "Reserved alias name."); require(labels.add(a.alias()), "Duplicate alias: " + a.alias());
            text(a.target(), 512); text(a.permission(), 128); require(!a.target().isBlank() && !a.target().startsWith("/") && a.target().equals(a.target().strip()), "Alias targets must not start with / or have surrounding spaces."); label(root(a.target()), false); require(!Set.of("ryocmd", "rcmd", "nexacmd", "ncmd").contains(bare(a.target())), "Aliases cannot invoke RyoCMD administration."); String template = a.target().replace("{args}", ""); require(!template.contains("{") && !template.contains("}"), "The supported placeholder is {args}."); }
        for (Policy.Alias a : p.aliases()) if (a.enabled()) { Set<String> visited = new HashSet<>(); for (Policy.Alias cursor = a; cursor != null; cursor = alias(p, root(cursor.target())).orElse(null)) require(visited.add(cursor.alias()) && visited.size() <= 16, "Alias cycle or chain limit exceeded: " + a.alias()); }
        for (Policy.Completion c : p.completions()) { require(c != null, "Empty completion."); id(c.id(), ids); label(c.command(), false); require(c.position() >= 1 && c.position() <= 32, "Argument position must be 1–32."); require(Set.of("replace", "append").contains(c.mode() == null ? "" : c.mode()), "Invalid completion mode."); require(completions.add(c.command() + ":" + c.position() + ":" + group(p, "completion", c.id()).map(Policy.Group::id).orElse("")), "Duplicate completion at the same position.");
            require(c.suggestions() != null && c.suggestions().size() <= 100, "At most 100 suggestions are allowed."); c.suggestions().forEach(s -> { text(s, 128); require(!s.isBlank() && s.chars().noneMatch(Character::isWhitespace), "Each suggestion must be a single word."); }); }
        Set<String> groupedRules = new HashSet<>(), groupedAliases = new HashSet<>(), groupedCompletions = new HashSet<>(), groupNames = new HashSet<>();
        Set<String> ruleIds = p.rules().stream().map(Policy.Rule::id).collect(Collectors.toSet());
        Set<String> aliasIds = p.aliases().stream().map(Policy.Alias::id).collect(Collectors.toSet());
        Set<String> completionIds = p.completions().stream().map(Policy.Completion::id).collect(Collectors.toSet());
        require(p.groups().size() <= 100, "At most 100 groups are allowed.");
        for (Policy.Group g : p.groups()) {
            require(g != null, "Empty group."); id(g.id(), ids); text(g.name(), 64); text(g.permission(), 128);
            require(!g.name().isBlank() && groupNames.add(g.name().toLowerCase(Locale.ROOT)), "Missing or duplicate group name.");
            require(g.rules() != null && g.aliases() != null && g.completions() != null, "Invalid group members.");
            require(g.rules().stream().allMatch(ruleIds::contains) && g.rules().stream().allMatch(groupedRules::add), "Invalid or duplicate grouped rule.");
            require(g.aliases().stream().allMatch(aliasIds::contains) && g.aliases().stream().allMatch(groupedAliases::add), "Invalid or duplicate grouped alias.");
            require(g.completions().stream().allMatch(completionIds::contains) && g.completions().stream().allMatch(groupedCompletions::add), "Invalid or duplicate grouped completion.");
        }
    }
    private static void label(String value, boolean wildcard) { text(value, 65); String clean = wildcard && value.endsWith("*") ? value.substring(0, value.length() - 1) : value; require(wildcard && value.equals("*") || LABEL.matcher(clean).matches(), "Invalid command: " + value); }
    private static void id(String value, Set<String> ids) { text(value, 80); require(!value.isBlank() && ids.add(value), "Missing or duplicate ID."); }
    private static void text(String value, int max) { require(value != null && value.length() <= max && value.chars().noneMatch(Character::isISOControl), "Invalid text or text exceeds the length limit."); }
    private static void require(boolean value, String error) { if (!value) throw new IllegalArgumentException(error); }
}
