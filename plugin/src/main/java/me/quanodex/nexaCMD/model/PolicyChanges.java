/*
 * Summarizes how two policies differ by counting, for each list, the ids whose entry was added,
 * removed or changed. Settings count as a single flag, and total sums everything.
 */
package me.quanodex.nexaCMD.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public record PolicyChanges(int rules, int aliases, int completions, int groups, boolean settings) {
    public int total() {
        return rules + aliases + completions + groups + (settings ? 1 : 0);
    }

    public static PolicyChanges between(Policy before, Policy after) {
        return new PolicyChanges(
                changed(before.rules(), after.rules(), Policy.Rule::id),
                changed(before.aliases(), after.aliases(), Policy.Alias::id),
                changed(before.completions(), after.completions(), Policy.Completion::id),
                changed(before.groups(), after.groups(), Policy.Group::id),
                !Objects.equals(before.settings(), after.settings()));
    }

    /**
     * Entries are indexed by id, with a later duplicate id replacing an earlier one, and each id
     * seen on either side counts once if its two entries are not equal. For example, before a,b
     * and after an edited b plus a new c gives 3.
     */
    private static <T> int changed(List<T> before, List<T> after, Function<T, String> id) {
        Map<String, T> left = new HashMap<>();
        Map<String, T> right = new HashMap<>();
        before.forEach(value -> left.put(id.apply(value), value));
        after.forEach(value -> right.put(id.apply(value), value));
        Set<String> all = new HashSet<>(left.keySet());
        all.addAll(right.keySet());
        return (int) all.stream()
                .filter(key -> !Objects.equals(left.get(key), right.get(key)))
                .count();
    }
}
