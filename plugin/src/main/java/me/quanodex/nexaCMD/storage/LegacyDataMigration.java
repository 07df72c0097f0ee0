package me.quanodex.nexaCMD.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Brings the data of the plug-in's former name along: the NexaCMD folder beside this plug-in's own
 * data folder is copied into it while the own folder holds no data yet. The old folder is kept as
 * a backup.
 */
public final class LegacyDataMigration {
    private LegacyDataMigration() {}

    /** Returns whether anything was copied. */
    public static boolean copyIfNeeded(Path dataFolder) throws IOException {
        Path legacy = dataFolder.resolveSibling("NexaCMD");
        if (legacy.equals(dataFolder) || !Files.isDirectory(legacy) || hasData(dataFolder)) return false;
        List<Path> sources;
        try (Stream<Path> files = Files.walk(legacy)) { sources = files.toList(); }
        for (Path source : sources) {
            Path target = dataFolder.resolve(legacy.relativize(source).toString());
            if (Files.isDirectory(source)) Files.createDirectories(target);
            else if (!Files.exists(target)) Files.copy(source, target);
        }
        return true;
    }

    private static boolean hasData(Path dataFolder) throws IOException {
        if (!Files.isDirectory(dataFolder)) return false;
        try (Stream<Path> files = Files.list(dataFolder)) { return files.findAny().isPresent(); }
    }
}
