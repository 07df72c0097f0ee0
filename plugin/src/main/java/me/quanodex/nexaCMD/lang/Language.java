/*
 * Loads MiniMessage-formatted chat strings from YAML and renders them as Adventure components.
 * Construction copies each bundled language file into the lang folder when it is absent, and
 * starts with the bundled English strings. reload then layers, in order, lang/en.yml, the bundled
 * file for the chosen language and lang/<name>.yml, with later keys overriding earlier ones. The
 * result is swapped in as one immutable map, so message, which reads it once per call, never sees
 * a half-built set.
 */
package me.quanodex.nexaCMD.lang;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import me.quanodex.nexaCMD.lib.kyori.adventure.text.Component;
import me.quanodex.nexaCMD.lib.kyori.adventure.text.minimessage.MiniMessage;
import me.quanodex.nexaCMD.lib.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import me.quanodex.nexaCMD.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import me.quanodex.nexaCMD.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;

public final class Language {
    private static final List<String> INCLUDED = List.of(
            "en", "cs", "sk", "de", "fr", "es", "ru", "it",
            "pl", "pt-BR", "tr", "nl", "uk", "zh-CN", "ja", "ko");
    private final Path directory;
    private final Logger logger;
    private final Map<String, String> bundled;
    private final MiniMessage mini = MiniMessage.miniMessage();
    private final Component brand = mini
            .deserialize("<gradient:#668cff:#ac72ef>NexaCMD</gradient>");
    /**
     * Replaced whole by reload and read without locking; volatile makes the new map visible to
     * other threads.
     */
    private volatile Map<String, String> messages;

    /**
     * Fails with NullPointerException if any of the sixteen listed bundled files is missing from
     * the jar, and never overwrites a file already on disk.
     */
    public Language(Path dataFolder, Logger logger) throws IOException {
        this.directory = dataFolder.resolve("lang");
        this.logger = logger;
        Files.createDirectories(directory);
        byte[] defaultContent = bundledBytes("en");
        bundled = parse(new String(defaultContent, StandardCharsets.UTF_8));
        for (String name : INCLUDED) {
            Path target = directory.resolve(name + ".yml");
            if (!Files.exists(target))
                Files.write(target, bundledBytes(name), StandardOpenOption.CREATE_NEW);
        }
        messages = bundled;
    }

    private byte[] bundledBytes(String name) throws IOException {
        try (InputStream stream = Objects.requireNonNull(
                getClass().getResourceAsStream("/lang/" + name + ".yml"),
                "Missing bundled " + name + ".yml")) {
            return stream.readAllBytes();
        }
    }

    /**
     * The name must be 2 to 32 letters, digits, underscores or hyphens, so pt-BR passes, while
     * ../en is refused and only English with its overrides is used; selecting en skips the second
     * pair of layers.
     */
    public void reload(String selected) {
        var next = new HashMap<>(bundled);
        readOverrides("en", next);
        if (selected != null && selected.matches("[a-zA-Z0-9_-]{2,32}")) {
            if (!selected.equals("en")) {
                readBundled(selected, next);
                readOverrides(selected, next);
            }
        } else {
            logger.warning("Invalid language name. Using English.");
        }
        messages = Map.copyOf(next);
    }

    private void readBundled(String name, Map<String, String> target) {
        try (InputStream stream = getClass().getResourceAsStream("/lang/" + name + ".yml")) {
            if (stream != null)
                target.putAll(parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException error) {
            logger.warning("Could not load bundled language " + name + "; keeping English fallbacks.");
        }
    }

    /**
     * Refuses symbolic links, files resolving outside lang and files over 256 KiB (262144 bytes).
     * Any failure, including bad YAML, is logged and leaves target untouched, because putAll runs
     * only after parse succeeds.
     */
    private void readOverrides(String name, Map<String, String> target) {
        var file = directory.resolve(name + ".yml");
        try {
            if (!Files.exists(file) || Files.isSymbolicLink(file)
                    || !file.toRealPath().startsWith(directory.toRealPath()))
                throw new IOException("File missing or outside the language directory");
            if (Files.size(file) > 256 * 1024)
                throw new IOException("Language file exceeds 256 KiB");
            target.putAll(parse(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (IOException error) {
            logger.warning("Could not load lang/" + name + ".yml; keeping English fallbacks. " + error.getMessage());
        }
    }

    /**
     * Walks keys deeply, so nested YAML sections yield dotted paths, and keeps only string values;
     * lists, numbers and bare sections are dropped.
     */
    private static Map<String, String> parse(String content) throws IOException {
        var yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(content);
        } catch (Exception error) {
            throw new IOException("Invalid language YAML", error);
        }
        var strings = new HashMap<String, String>();
        for (String key : yaml.getKeys(true))
            if (yaml.isString(key)) strings.put(key, yaml.getString(key));
        return Map.copyOf(strings);
    }

    /**
     * Looks the key up in the current snapshot, then in bundled English, and otherwise falls back
     * to the key text itself. Caller values become unparsed placeholders, so tags inside them show
     * as literal text, and a null value becomes empty. <prefix> expands to the brand, a space, the
     * prefix-arrow string and another space. If MiniMessage throws, the raw template is returned
     * as plain text.
     */
    public Component message(String key, Map<String, ?> values) {
        Map<String, String> snapshot = messages;
        String template = snapshot.getOrDefault(key, bundled.getOrDefault(key, key));
        var resolver = TagResolver.builder();
        Component prefix = brand.append(Component.space())
                .append(format(snapshot.getOrDefault(
                        "prefix-arrow", bundled.getOrDefault("prefix-arrow", "<dark_gray>»</dark_gray>"))))
                .append(Component.space());
        resolver.resolver(Placeholder.component("prefix", prefix));
        values.forEach((name, value) ->
                resolver.resolver(Placeholder.unparsed(name, Objects.toString(value, ""))));
        try {
            return mini.deserialize(template, resolver.build());
        } catch (RuntimeException error) {
            return Component.text(template);
        }
    }

    public Component message(String key) {
        return message(key, Map.of());
    }

    /**
     * Renders the message, then drops all styling to give its bare text.
     */
    public String plain(String key, Map<String, ?> values) {
        return PlainTextComponentSerializer.plainText().serialize(message(key, values));
    }

    public String plain(String key) {
        return plain(key, Map.of());
    }

    /**
     * Used for free-form templates and the prefix arrow; a template that MiniMessage rejects comes
     * back unformatted as plain text.
     */
    public Component format(String template) {
        try {
            return mini.deserialize(template);
        } catch (RuntimeException error) {
            return Component.text(template);
        }
    }

}
