/*
 * Keeps an audit trail of saved policies, with one JSON file per revision in a history subfolder
 * of the given data path. Each file holds the actor, a timestamp, a field-level diff against the
 * previous policy, and the full policy. record builds the diff with changes, writes the entry
 * through a temporary file and a move, then prunes all but the 30 newest files. read loads one
 * revision with a size cap and validation. list summarises up to 30 newest entries and skips any
 * that fail to load. Zero-padded file names make a reverse string sort list the newest first.
 */
package me.quanodex.nexaCMD.storage;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import me.quanodex.nexaCMD.lib.gson.JsonArray;
import me.quanodex.nexaCMD.lib.gson.JsonElement;
import me.quanodex.nexaCMD.lib.gson.JsonObject;
import me.quanodex.nexaCMD.model.Policy;
import me.quanodex.nexaCMD.model.PolicyEngine;

public final class PolicyHistory {
    private final Path directory;

    public record Change(String section, String item, String before, String after) {}
    public record Entry(long revision, String actor, String at, List<Change> changes, Policy policy) {}

    public PolicyHistory(Path data) { this.directory = data.resolve("history"); }

    /**
     * Both policies are serialised to JSON trees and compared there. Settings keys are taken only
     * from the new policy, so a key present only in before is never reported. List sections are
     * matched by item id, so an edited or moved item appears once with both sides. An id found on
     * only one side gets an empty string on the other.
     */
    public static List<Change> changes(Policy before, Policy after) {
        List<Change> result = new ArrayList<>();
        JsonObject old = PolicyStore.JSON.toJsonTree(before).getAsJsonObject();
        JsonObject next = PolicyStore.JSON.toJsonTree(after).getAsJsonObject();
        for (String key : next.getAsJsonObject("settings").keySet()) {
            JsonElement a = old.getAsJsonObject("settings").get(key); JsonElement b = next.getAsJsonObject("settings").get(key);
            if (!Objects.equals(a, b)) result.add(new Change("settings", key, compact(a), compact(b)));
        }
        for (String section : List.of("rules", "aliases", "completions", "groups")) {
            Map<String, JsonObject> a = index(old.getAsJsonArray(section));
            Map<String, JsonObject> b = index(next.getAsJsonArray(section));
            Set<String> ids = new LinkedHashSet<>(a.keySet()); ids.addAll(b.keySet());
            for (String id : ids) if (!Objects.equals(a.get(id), b.get(id))) {
                // The new item names the change; a removed item, whose id exists only in before,
                // falls back to its old object.
                var item = b.getOrDefault(id, a.get(id));
                String name = item.has("command") ? item.get("command").getAsString() : item.has("alias") ? item.get("alias").getAsString() : item.get("name").getAsString();
                // A position is appended to the name, so a rule for command spawn at position 2
                // reads "spawn #2".
                if (item.has("position")) name += " #" + item.get("position").getAsInt();
                result.add(new Change(section, name, compact(a.get(id)), compact(b.get(id))));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Items are keyed by their id string. If an id is duplicated, the later object wins but keeps
     * the first one's place in the iteration order.
     */
    private static Map<String, JsonObject> index(JsonArray values) {
        Map<String, JsonObject> result = new LinkedHashMap<>();
        values.forEach(value -> result.put(value.getAsJsonObject().get("id").getAsString(), value.getAsJsonObject()));
        return result;
    }
    /**
     * The side where an item or setting is absent is shown as an empty string.
     */
    private static String compact(JsonElement value) { return value == null ? "" : value.toString(); }

    /**
     * Twenty digits cover every non-negative long, whose maximum has 19. For example, revision 7
     * becomes 00000000000000000007.json, so string order matches numeric order.
     */
    private Path path(long revision) {
        if (revision < 0) throw new IllegalArgumentException("Invalid revision.");
        return directory.resolve(String.format(Locale.ROOT, "%020d.json", revision));
    }

    public void record(Policy before, Policy after, String actor) throws IOException {
        // If a file already exists for this revision it is kept, so recording the same revision
        // twice leaves the first entry.
        Files.createDirectories(directory); Path target = path(after.revision());
        if (Files.exists(target)) return;
        // The temporary file sits in the same directory so the move can be atomic. The finally
        // block removes it only when the write or move failed.
        Path temporary = Files.createTempFile(directory, "revision-", ".tmp");
        try {
            Files.writeString(temporary, PolicyStore.JSON.toJson(new Entry(after.revision(), actor, Instant.now().toString(), changes(before, after), after)));
            try { Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException error) { Files.move(temporary, target); }
        } finally { Files.deleteIfExists(temporary); }
        // paths() is sorted newest first, so skipping 30 deletes every older revision file beyond
        // the newest 30.
        List<Path> paths = paths(); for (Path expired : paths.stream().skip(30).toList()) Files.deleteIfExists(expired);
    }

    private List<Path> paths() throws IOException {
        if (!Files.isDirectory(directory)) return List.of();
        try (Stream<Path> files = Files.list(directory)) {
            // The pattern accepts only 20-digit revision names, which excludes the .tmp files
            // written by record.
            return files.filter(p -> p.getFileName().toString().matches("[0-9]{20}\\.json")).sorted(Comparator.reverseOrder()).toList();
        }
    }

    public Entry read(long revision) throws IOException {
        // The 2 MiB cap is checked before reading. A missing file makes Files.size throw, which
        // surfaces as an IOException.
        Path file = path(revision); if (Files.size(file) > 2 * 1024 * 1024) throw new IOException("History entry exceeds size limit.");
        Entry entry = PolicyStore.JSON.fromJson(Files.readString(file), Entry.class);
        // The stored revision must equal the one in the file name, so a renamed or mismatched file
        // is rejected.
        if (entry == null || entry.policy() == null || entry.revision() != revision) throw new IOException("Invalid history entry.");
        PolicyEngine.validate(entry.policy()); return entry;
    }

    public List<Map<String, Object>> list() throws IOException {
        List<Map<String, Object>> result = new ArrayList<>();
        // Any read or parse failure drops just that entry. Each summary keeps the full change
        // count but shows only the first 12 changes, with each side shortened by shortText.
        for (Path path : paths().stream().limit(30).toList()) try {
            Entry entry = read(Long.parseLong(path.getFileName().toString().replace(".json", "")));
            result.add(Map.of("revision", entry.revision(), "actor", entry.actor(), "at", entry.at(), "action", "Configuration saved", "count", entry.changes().size(),
                    "changes", entry.changes().stream().limit(12).map(c -> new Change(c.section(), c.item(), shortText(c.before()), shortText(c.after()))).toList()));
        } catch (IOException | RuntimeException ignored) {}
        return result;
    }

    /**
     * For example, a 600-character value becomes its first 500 characters followed by an ellipsis.
     */
    private static String shortText(String value) { return value.length() <= 500 ? value : value.substring(0, 500) + "…"; }
}
