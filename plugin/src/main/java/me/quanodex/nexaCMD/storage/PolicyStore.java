/*
 * Persists the current policy as policies.json in a given directory, through a shared Gson
 * instance that history and relay code also use. load writes defaults on first run. Otherwise it
 * reads, migrates and validates the file, and rewrites it when migration produced a different
 * object. save writes a temporary file first, then copies the previous file to policies.json.bak,
 * then moves the new content over. A failed write therefore leaves the existing file in place.
 */
package me.quanodex.nexaCMD.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import me.quanodex.nexaCMD.lib.gson.Gson;
import me.quanodex.nexaCMD.lib.gson.GsonBuilder;
import me.quanodex.nexaCMD.model.Policy;
import me.quanodex.nexaCMD.model.PolicyEngine;

public final class PolicyStore {
    /**
     * With HTML escaping disabled, characters such as < and & stay literal in the stored JSON.
     */
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path file;

    public PolicyStore(Path directory) { this.file = directory.resolve("policies.json"); }

    public Policy load() throws IOException {
        if (!Files.exists(file)) {
            Policy defaults = Policy.defaults();
            save(defaults);
            return defaults;
        }
        // The size cap is 262144 bytes and is checked before the file is read or parsed.
        if (Files.size(file) > 256 * 1024) throw new IOException("policies.json exceeds 256 KiB");
        Policy original = JSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Policy.class);
        Policy value = Policy.migrate(original);
        PolicyEngine.validate(value);
        // This is an identity check: the file is rewritten only when migrate returned a different
        // instance from the parsed one.
        if (original != value) save(value);
        return value;
    }

    /**
     * Stores the candidate as the current revision plus one and returns it; a candidate whose
     * content equals the current policy is not written, and the current instance comes back.
     */
    public Policy commit(Policy current, Policy candidate) throws IOException {
        if (candidate.sameContent(current)) return current;
        // The new revision is counted from current, not from candidate, so a current revision of 4
        // always produces a stored revision of 5.
        Policy next = candidate.revision(current.revision() + 1);
        save(next);
        return next;
    }

    public void save(Policy policy) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), "policies-", ".tmp");
        try {
            Files.writeString(temp, JSON.toJson(policy), StandardCharsets.UTF_8);
            if (Files.exists(file)) {
                Path backup = file.resolveSibling("policies.json.bak");
                // The backup is taken only after the new content is fully written to the temporary
                // file, and it always reflects the version being replaced.
                Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicMoveNotSupported) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // A successful move leaves nothing at temp, so this delete only matters after a
            // failure.
            Files.deleteIfExists(temp);
        }
    }
}
