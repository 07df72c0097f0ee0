/*
 * Counts allowed and blocked commands in memory from construction onward, keyed by the root
 * command that PolicyEngine.root extracts, and also per group. Unusual or excess keys collapse
 * into "[other]" so the maps stay bounded, and blocked events also go into a history of at most
 * 200 entries. Every public method is synchronized, so record and snapshot share the maps under
 * the instance lock.
 */
package me.quanodex.nexaCMD.model;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandAnalytics {
    /**
     * Each value is a two-slot array: index 0 counts allowed uses, index 1 blocked ones.
     */
    private final Map<String, long[]> counters = new HashMap<>();
    private final Instant since = Instant.now();
    private final int limit;
    private final Map<String, Map<String, long[]>> groups = new HashMap<>();
    private final Deque<Map<String, Object>> blockedHistory = new ArrayDeque<>();

    public CommandAnalytics(int limit) {
        // Clamped so that a zero or negative limit still admits one distinct command.
        this.limit = Math.max(1, limit);
    }

    public synchronized void record(String input, boolean blocked) {
        record(input, blocked, "unassigned");
    }

    public synchronized void record(String input, boolean blocked, String group) {
        String command = PolicyEngine.root(input);
        if (command.isEmpty())
            return;
        // Example: with limit 50 and 50 keys stored, a new command "tp" becomes "[other]"; names
        // over 64 characters or with uppercase or spaces fold in too. "[other]" can itself add one
        // key beyond the limit.
        if (command.length() > 64 || !command.matches("[a-z0-9_.:-]+") || !counters.containsKey(command) && counters.size() >= limit)
            command = "[other]";
        var count = counters.computeIfAbsent(command, ignored -> new long[2]);
        count[blocked ? 1 : 0]++;
        // Null or malformed group names, and any new group once 64 exist, share the "[other]"
        // bucket.
        if (group == null || !group.matches("[a-zA-Z0-9_.-]{1,64}") || !groups.containsKey(group) && groups.size() >= 64)
            group = "[other]";
        var grouped = groups.computeIfAbsent(group, ignored -> new HashMap<>());
        // Per-group command keys are capped at min(limit, 100), so a command already folded
        // globally stays "[other]" here as well.
        String groupedCommand = !grouped.containsKey(command) && grouped.size() >= Math.min(limit, 100) ? "[other]" : command;
        grouped.computeIfAbsent(groupedCommand, ignored -> new long[2])[blocked ? 1 : 0]++;
        if (blocked) {
            blockedHistory.addLast(Map.of("command", command, "group", group, "at", Instant.now().toString()));
            // Drops the oldest entries first, so at most 200 remain.
            while (blockedHistory.size() > 200)
                blockedHistory.removeFirst();
        }
    }

    public synchronized Map<String, Object> snapshot() {
        // Sorted by total count, highest first; ties follow HashMap iteration, which has no
        // defined order.
        var rows = counters.entrySet().stream().sorted(Comparator.<Map.Entry<String, long[]>>comparingLong(e -> e.getValue()[0] + e.getValue()[1]).reversed())
                .map(e -> Map.<String, Object>of("command", e.getKey(), "allowed", e.getValue()[0], "blocked", e.getValue()[1])).toList();
        var groupedRows = new ArrayList<Map<String, Object>>();
        groups.forEach((group, commands) -> commands.forEach((command, count) -> groupedRows.add(Map.of("group", group, "command", command, "allowed", count[0], "blocked", count[1]))));
        // argumentsStored is false because record keeps only the root command name, never the rest
        // of the input.
        return Map.of("since", since.toString(), "commands", rows, "groups", groupedRows, "blockedHistory", List.copyOf(blockedHistory), "argumentsStored", false, "scope", "since-restart");
    }
}
