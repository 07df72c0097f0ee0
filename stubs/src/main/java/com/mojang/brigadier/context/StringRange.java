// Stand-in for Mojang brigadier (not served): only what suggestion handling calls.
package com.mojang.brigadier.context;

public record StringRange(int getStart, int getEnd) {
    public static StringRange between(int start, int end) { return new StringRange(start, end); }
    public static StringRange encompassing(StringRange a, StringRange b) { return new StringRange(Math.min(a.getStart(), b.getStart()), Math.max(a.getEnd(), b.getEnd())); }
}
