// Stand-in for Mojang brigadier (not served): only what suggestion handling calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange getRange, String getText) {
    /** The same suggestion written over a wider range of the command. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(getRange)) return this;
        return new Suggestion(range, command.substring(range.getStart(), getRange.getStart()) + getText + command.substring(getRange.getEnd(), range.getEnd()));
    }
}
