// Stand-in for Mojang brigadier (not served): only what suggestion handling calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.context.StringRange;

public final class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(input.substring(start))) result.add(new Suggestion(StringRange.between(start, input.length()), text));
        return this;
    }

    public Suggestions build() { return Suggestions.create(input, result); }
}
