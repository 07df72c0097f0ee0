/*
 * Decides whether a typed command is blocked or hidden, resolves and expands aliases, merges
 * tab-completion suggestions, and checks a Policy's structure before use. Each decision starts by
 * reducing the message's first word with root or bare and matching it against rule, alias or
 * completion entries. It then consults the group, if any, that lists the entry's id; that group's
 * enabled flag and permission gate all its members. The caller supplies permission checks as a
 * Predicate, and the only field is a compiled pattern. validate throws on the first broken
 * constraint, while the query methods do no null checks of their own.
 */
package me.quanodex.nexaCMD.model;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** Pure, stateless policy decisions and structural validation independent from Bukkit. */
public final class PolicyEngine {
  /**
   * Allows a first character of lowercase letter, digit or underscore, then up to 63 more that may
   * also be '.', ':' or '-', so namespaced labels such as "essentials:home" pass and the whole
   * label is at most 64 characters.
   */
  private static final Pattern LABEL = Pattern.compile("[a-z0-9_][a-z0-9_.:-]{0,63}");
  private PolicyEngine() {}

  /** Returns the complete normalized root label, including any namespace. */
  public static String root(String message) {
    // Drops leading whitespace and one leading slash, keeps the first whitespace-separated token
    // and lowercases it, so "  /Minecraft:Tp @a" gives "minecraft:tp"; an empty message gives "".
    return message.stripLeading().replaceFirst("^/", "").split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
  }

  /** Returns the root label without its namespace. */
  public static String bare(String message) {
    String root = root(message);
    // With no colon, lastIndexOf is -1 and the whole root is kept; with several colons only the
    // part after the last survives, so "a:b:c" gives "c".
    return root.substring(root.lastIndexOf(':') + 1);
  }

  /**
   * A pattern containing ':' is compared with the full root, otherwise with the bare label, so
   * "tp" matches "/tp" and "/minecraft:tp" while "minecraft:tp" matches only the namespaced form.
   * A trailing '*' turns it into a prefix test: "warp*" matches "warp" and "warps", and a lone "*"
   * matches every command.
   */
  public static boolean matches(String pattern, String message) {
    String root = pattern.contains(":") ? root(message) : bare(message);
    return pattern.endsWith("*") ? root.startsWith(pattern.substring(0, pattern.length() - 1)) : pattern.equals(root);
  }

  /** Evaluates permission/world gates; an empty permission means the rule is unconditional. */
  public static boolean applies(Policy.Rule rule, String message, String world,
      java.util.function.Predicate<String> permitted) {
    // Every gate must pass; an empty worlds list means any world.
    return rule.enabled() && matches(rule.command(), message)
        && (rule.worlds().isEmpty() || rule.worlds().contains(world))
        && (rule.permission().isBlank() || permitted.test(rule.permission()));
  }

  /**
   * Returns the first group listing the id among members of the given kind; an unknown kind
   * matches nothing. validate rejects an id listed in two groups of one kind, so at most one can
   * match.
   */
  private static Optional<Policy.Group> group(Policy policy, String type, String id) {
    return policy.groups().stream().filter(g ->
      switch (type) { case "rule" -> g.rules().contains(id); case "alias" -> g.aliases().contains(id);
        case "completion" -> g.completions().contains(id); default -> false; }).findFirst();
  }

  /** A group can disable its members and require a permission; ungrouped members are always allowed. */
  private static boolean groupAllows(Policy policy, String type, String id, java.util.function.Predicate<String> permitted) {
    // A missing group yields true; an existing one needs to be enabled and have a blank or granted
    // permission.
    return group(policy, type, id).map(g -> g.enabled() && (g.permission().isBlank() || permitted.test(g.permission()))).orElse(true);
  }

  private static boolean ruleApplies(Policy policy, Policy.Rule rule, String command, String world,
      java.util.function.Predicate<String> permitted) {
    return applies(rule, command, world, permitted) && groupAllows(policy, "rule", rule.id(), permitted);
  }

  /** Blocked when any applicable rule blocks, or by default when no rule matches and no alias applies. */
  public static boolean blocked(Policy policy, String message, String world,
      java.util.function.Predicate<String> permitted) {
    return blocked(policy, message, message, world, permitted);
  }

  /**
   * canonical is a second form of the command checked against the rules too, so a rule matching
   * either form counts. Bypass holders and the nexacmd/ncmd labels are never blocked. The default
   * block applies only when no rule matched and no alias is allowed for message; for example, with
   * defaultBlocked on and no rule for "/home", an allowed alias "home" keeps it unblocked.
   */
  public static boolean blocked(Policy policy, String message, String canonical, String world,
      java.util.function.Predicate<String> permitted) {
    if (bypass(policy, permitted)) return false;
    if (Set.of("nexacmd", "ncmd").contains(bare(message))) return false;
    var matches = policy.rules().stream()
        .filter(r -> ruleApplies(policy, r, message, world, permitted) || ruleApplies(policy, r, canonical, world, permitted)).toList();
    // Uses the permission-aware lookup, so an alias whose group is disabled or whose group
    // permission is denied does not lift the default block.
    boolean foundAlias = alias(policy, message, permitted).isPresent();
    return matches.stream().anyMatch(Policy.Rule::blocked)
        || policy.settings().defaultBlocked() && matches.isEmpty() && !foundAlias;
  }

  /** Hidden when an applicable rule hides or blocks the command, or when the settings hide it. */
  public static boolean hidden(Policy policy, String message, String world,
      java.util.function.Predicate<String> permitted) {
    return hidden(policy, message, message, world, permitted);
  }

  public static boolean hidden(Policy policy, String message, String canonical, String world,
      java.util.function.Predicate<String> permitted) {
    if (bypass(policy, permitted)) return false;
    if (Set.of("nexacmd", "ncmd").contains(bare(message))) return false;
    Optional<Policy.Alias> configuredAlias = aliasDefinition(policy, message);
    // An alias that is configured but not allowed by its group is hidden outright, before any rule
    // is looked at.
    if (configuredAlias.isPresent() && alias(policy, message, permitted).isEmpty()) return true;
    var matches = policy.rules().stream().filter(r -> ruleApplies(policy, r, message, world, permitted) || ruleApplies(policy, r, canonical, world, permitted)).toList();
    // && binds tighter than ||, so these are four independent reasons to hide: a namespaced root
    // with hideNamespaced, any configured alias when aliases are not visible, a matching rule that
    // hides or blocks, or the default when neither a rule nor an alias matched.
    return policy.settings().hideNamespaced() && root(message).contains(":")
        || !policy.settings().aliasesVisible() && configuredAlias.isPresent()
        || matches.stream().anyMatch(r -> r.hidden() || r.blocked())
        || policy.settings().defaultHidden() && matches.isEmpty() && configuredAlias.isEmpty();
  }

  public static boolean bypass(Policy policy, java.util.function.Predicate<String> permitted) {
    // A blank bypass permission turns bypass off without calling the predicate.
    return !policy.settings().bypassPermission().isBlank() && permitted.test(policy.settings().bypassPermission());
  }

  /**
   * Checks only the group's enabled flag and ignores its permission; validate's chain walk uses
   * this form.
   */
  public static Optional<Policy.Alias> alias(Policy policy, String rootWithNamespace) {
    return aliasDefinition(policy, rootWithNamespace).filter(a -> group(policy, "alias", a.id()).map(Policy.Group::enabled).orElse(true));
  }

  /** Resolves only aliases whose group allows them for the given permission check. */
  public static Optional<Policy.Alias> alias(Policy policy, String rootWithNamespace, java.util.function.Predicate<String> permitted) {
    return aliasDefinition(policy, rootWithNamespace).filter(a -> groupAllows(policy, "alias", a.id(), permitted));
  }

  /**
   * A "nexacmd:" namespace is stripped, so "/nexacmd:home" finds alias "home"; other namespaces
   * are kept and never match, because validate forbids ':' in alias names. The first enabled alias
   * with that name wins.
   */
  private static Optional<Policy.Alias> aliasDefinition(Policy policy, String rootWithNamespace) {
    String actual = root(rootWithNamespace);
    if (actual.startsWith("nexacmd:")) actual = bare(actual);
    // Copied into a separate variable because the lambda needs an effectively final one.
    String alias = actual;
    return policy.aliases().stream().filter(a -> a.enabled() && a.alias().equals(alias)).findFirst();
  }

  /** Substitutes the arguments for {args}, or appends them when the target has no placeholder. */
  public static String expand(Policy.Alias alias, String originalMessage) {
    // Arguments are everything after the first whitespace run, so "/go Steve now" gives "Steve
    // now" and a bare "/go" gives "".
    String[] parts = originalMessage.strip().split("\\s+", 2);
    String args = parts.length > 1 ? parts[1] : "";
    String target = alias.target();
    // For example, target "tp {args} spawn" with "/go Steve" becomes "tp Steve spawn", and target
    // "spawn" with "/s a b" becomes "spawn a b".
    String expansion = target.contains("{args}") ? target.replace("{args}", args)
        : target + (args.isEmpty() ? "" : " " + args);
    // Trims the trailing space left when a final {args} is empty: target "warp {args}" with "/w"
    // gives "warp".
    return expansion.strip();
  }

  /** Applies replace/append completions at the buffer's current argument position. */
  public static List<String> complete(Policy policy, String buffer, List<String> original,
      java.util.function.Predicate<String> permitted) {
    // The -1 limit keeps a trailing empty token, so "/give " splits into ["give", ""], giving
    // position 1 and an empty partial. Fewer than two parts means the label itself is still being
    // typed, and the original list is returned unchanged.
    String[] parts = buffer.replaceFirst("^/", "").split("\\s+", -1);
    if (parts.length < 2) return original;
    int position = parts.length - 1;
    String partial = parts[parts.length - 1].toLowerCase(Locale.ROOT);
    // Keeps the original order and drops duplicate suggestions.
    var result = new LinkedHashSet<>(original);
    // Ungrouped entries are applied before grouped ones.
    for (boolean grouped : List.of(false, true)) {
      // A completion takes part only in the pass matching whether it is grouped, and only if
      // enabled, allowed by its group, at this position and for this command.
      var active = policy.completions().stream().filter(c -> c.enabled()
          && group(policy, "completion", c.id()).isPresent() == grouped
          && groupAllows(policy, "completion", c.id(), permitted)
          && c.position() == position && matches(c.command(), parts[0])).toList();
      // A replace-mode entry in a pass discards everything gathered so far, including the original
      // list and, in the grouped pass, the ungrouped suggestions already added.
      if (active.stream().anyMatch(c -> c.mode().equals("replace"))) result.clear();
      // Suggestions are kept only when they start with the partial word, compared in lowercase.
      for (var c : active) c.suggestions().stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(partial)).forEach(result::add);
    }
    // List.copyOf returns an unmodifiable list.
    return List.copyOf(result);
  }

  /** Evaluates completions with every permission check denied. */
  public static List<String> complete(Policy policy, String buffer, List<String> original) {
    // Grouped completions whose group needs a permission are skipped; ungrouped ones and groups
    // with a blank permission still apply.
    return complete(policy, buffer, original, ignored -> false);
  }

  /** Whether any allowed completion applies at the buffer's current argument position. */
  public static boolean customCompletion(Policy policy, String buffer,
      java.util.function.Predicate<String> permitted) {
    // Uses the same filters as complete but ignores the partial word, so it is true even if no
    // suggestion starts with what was typed.
    String[] parts = buffer.replaceFirst("^/", "").split("\\s+", -1);
    return parts.length > 1 && policy.completions().stream().anyMatch(c -> c.enabled()
        && groupAllows(policy, "completion", c.id(), permitted)
        && c.position() == parts.length - 1 && matches(c.command(), parts[0]));
  }

  /**
   * True when complete would clear the original suggestions, because an allowed replace-mode
   * completion applies at this position.
   */
  public static boolean replaceCompletion(Policy policy, String buffer,
      java.util.function.Predicate<String> permitted) {
    String[] parts = buffer.replaceFirst("^/", "").split("\\s+", -1);
    return parts.length > 1 && policy.completions().stream().anyMatch(c -> c.enabled()
        && c.mode().equals("replace") && groupAllows(policy, "completion", c.id(), permitted)
        && c.position() == parts.length - 1 && matches(c.command(), parts[0]));
  }

  /** Validates every field and all alias chains; throws IllegalArgumentException on the first problem. */
  public static void validate(Policy policy) {
    // The schema version must be exactly 3.
    require(policy != null && policy.schemaVersion() == 3 && policy.revision() >= 0, "Invalid configuration format.");
    require(policy.settings() != null && policy.rules() != null && policy.aliases() != null
        && policy.completions() != null && policy.groups() != null, "Missing configuration section.");
    // text also rejects null, so these settings must be present, though they may be empty.
    text(policy.settings().bypassPermission(), 128);
    text(policy.settings().blockedMessage(), 256);
    require(Set.of("chat", "action_bar", "none").contains(policy.settings().blockedMessageDisplay()),
        "Invalid blocked message display.");
    require(policy.rules().size() <= 500 && policy.aliases().size() <= 200
        && policy.completions().size() <= 500, "Rule limit exceeded.");
    require(policy.groups().size() <= 100, "At most 100 groups are allowed.");
    for (Policy.Group group : policy.groups()) require(group != null && group.rules() != null
        && group.aliases() != null && group.completions() != null, "Invalid group members.");
    // One id set serves rules, aliases, completions and groups, so an id may not repeat across
    // kinds.
    var ids = new HashSet<String>();
    var aliases = new HashSet<String>();
    var completionSlots = new HashSet<String>();
    for (var rule : policy.rules()) {
      require(rule != null, "Empty rule.");
      id(rule.id(), ids);
      // Only rule commands may use a '*' wildcard.
      label(rule.command(), true);
      text(rule.permission(), 128);
      require(rule.worlds() != null && rule.worlds().size() <= 50, "Invalid worlds.");
      rule.worlds().forEach(world -> text(world, 128));
    }
    for (var alias : policy.aliases()) {
      require(alias != null, "Empty alias.");
      id(alias.id(), ids);
      label(alias.alias(), false);
      // Forbidding ':' keeps alias names unnamespaced, which is what aliasDefinition compares
      // against.
      require(!alias.alias().contains(":") && !Set.of("nexacmd", "ncmd").contains(alias.alias()), "Reserved alias name.");
      require(aliases.add(alias.alias()), "Duplicate alias: " + alias.alias());
      text(alias.target(), 512);
      text(alias.permission(), 128);
      require(!alias.target().isBlank() && !alias.target().startsWith("/") && alias.target().equals(alias.target().strip()),
          "Alias targets must not start with / or have surrounding spaces.");
      // Targets may be namespaced, but never the administration command.
      label(root(alias.target()), false);
      require(!Set.of("nexacmd", "ncmd").contains(bare(alias.target())), "Aliases cannot invoke NexaCMD administration.");
      // After removing every {args}, any remaining brace is rejected, so a target such as "tp
      // {player}" fails.
      String withoutSupportedPlaceholder = alias.target().replace("{args}", "");
      require(!withoutSupportedPlaceholder.contains("{") && !withoutSupportedPlaceholder.contains("}"),
          "The supported placeholder is {args}.");
    }
    // Follow the chain from every enabled alias to reject cycles and over-long chains.
    for (Policy.Alias head : policy.aliases()) {
      if (!head.enabled()) continue;
      var seen = new HashSet<String>();
      // The walk follows targets through aliases whose group is enabled and fails when a name
      // repeats or a 17th alias is reached; for example a→b→a fails when "a" is seen again.
      for (Policy.Alias alias = head; alias != null; alias = alias(policy, root(alias.target())).orElse(null))
        require(seen.add(alias.alias()) && seen.size() <= 16,
            "Alias cycle or chain limit exceeded: " + head.alias());
    }
    for (var completion : policy.completions()) {
      require(completion != null, "Empty completion.");
      id(completion.id(), ids);
      label(completion.command(), false);
      require(completion.position() >= 1 && completion.position() <= 32, "Argument position must be 1–32.");
      require(Set.of("replace", "append").contains(completion.mode() == null ? "" : completion.mode()), "Invalid completion mode.");
      // The slot key includes the group id, so the same command and position may appear once
      // ungrouped and once per group.
      var groupId = group(policy, "completion", completion.id()).map(Policy.Group::id).orElse("");
      require(completionSlots.add(completion.command() + ":" + completion.position() + ":" + groupId),
          "Duplicate completion at the same position.");
      require(completion.suggestions() != null && completion.suggestions().size() <= 100, "At most 100 suggestions are allowed.");
      completion.suggestions().forEach(value -> { text(value, 128);
        // Rejects any whitespace inside a suggestion.
        require(!value.isBlank() && value.chars().noneMatch(Character::isWhitespace),
            "Each suggestion must be a single word."); });
    }
    var groupedRuleIds = new HashSet<String>();
    var groupedAliasIds = new HashSet<String>();
    var groupedCompletionIds = new HashSet<String>();
    var groupNames = new HashSet<String>();
    // Groups may reference only ids of the matching kind.
    var ruleIds = policy.rules().stream().map(Policy.Rule::id).collect(java.util.stream.Collectors.toSet());
    var aliasIds = policy.aliases().stream().map(Policy.Alias::id).collect(java.util.stream.Collectors.toSet());
    var completionIds = policy.completions().stream().map(Policy.Completion::id).collect(java.util.stream.Collectors.toSet());
    require(policy.groups().size() <= 100, "At most 100 groups are allowed.");
    for (var group : policy.groups()) {
      require(group != null, "Empty group.");
      id(group.id(), ids);
      text(group.name(), 64);
      text(group.permission(), 128);
      require(!group.name().isBlank() && groupNames.add(group.name().toLowerCase(Locale.ROOT)),
          "Missing or duplicate group name.");
      require(group.rules() != null && group.aliases() != null && group.completions() != null, "Invalid group members.");
      // Because && short-circuits, ids are recorded only after all of them are known. The add call
      // fails on an id already listed, whether in this group or an earlier one.
      require(group.rules().stream().allMatch(ruleIds::contains) && group.rules().stream().allMatch(groupedRuleIds::add),
          "Invalid or duplicate grouped rule.");
      require(group.aliases().stream().allMatch(aliasIds::contains) && group.aliases().stream().allMatch(groupedAliasIds::add),
          "Invalid or duplicate grouped alias.");
      require(group.completions().stream().allMatch(completionIds::contains) && group.completions().stream().allMatch(groupedCompletionIds::add),
          "Invalid or duplicate grouped completion.");
    }
  }

  private static void label(String value, boolean allowWildcard) {
    // A 65-character limit leaves room for a 64-character body plus a trailing '*'.
    text(value, 65);
    String body = allowWildcard && value.endsWith("*") ? value.substring(0, value.length() - 1) : value;
    // A lone "*" is accepted only where wildcards are allowed; otherwise the body without the '*'
    // must match LABEL, so "warp*" is checked as "warp".
    require(allowWildcard && value.equals("*") || LABEL.matcher(body).matches(), "Invalid command: " + value);
  }

  private static void id(String value, Set<String> seen) {
    // An id is at most 80 characters, not blank, and new to the shared set.
    text(value, 80); require(!value.isBlank() && seen.add(value), "Missing or duplicate ID.");
  }

  private static void text(String value, int max) {
    // Rejects null, over-long values and any control character, including tabs and newlines.
    require(value != null && value.length() <= max && value.chars().noneMatch(Character::isISOControl),
        "Invalid text or text exceeds the length limit.");
  }

  private static void require(boolean value, String message) {
    if (!value) throw new IllegalArgumentException(message);
  }
}
