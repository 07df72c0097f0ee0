// Stand-in for Mojang brigadier (not served): only what suggestion handling calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.mojang.brigadier.context.StringRange;

public final class Suggestions {
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) { this.range = range; this.suggestions = List.copyOf(suggestions); }
    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        Set<Suggestion> all = new LinkedHashSet<>();
        input.forEach(s -> all.addAll(s.getList()));
        return create(command, all);
    }

    /** Widens every suggestion to the range that covers them all, dropping duplicates. */
    public static Suggestions create(String command, Collection<Suggestion> input) {
        // Empty input gives a range at the command's end; Brigadier's empty result sits at 0.
        if (input.isEmpty()) return new Suggestions(StringRange.between(command.length(), command.length()), List.of());
        StringRange range = null;
        for (Suggestion s : input) range = range == null ? s.getRange() : StringRange.encompassing(range, s.getRange());
        Set<Suggestion> expanded = new LinkedHashSet<>();
        for (Suggestion s : input) expanded.add(s.expand(command, range));
        // Keeps input order, where Brigadier sorts case-insensitively.
        return new Suggestions(range, new ArrayList<>(expanded));
    }
}
