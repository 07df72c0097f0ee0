// Stand-in for the Bukkit API (the host is not served): the parsed plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) { this.values = new Yaml().load(stream); }

    /**
     * A missing key yields the text "null" here; Bukkit rejects such a plugin.yml when parsing it.
     */
    public String getName() { return String.valueOf(values.get("name")); }
    public String getVersion() { return String.valueOf(values.get("version")); }
    public String getMain() { return String.valueOf(values.get("main")); }
    @SuppressWarnings("unchecked") public Map<String, Map<String, Object>> getCommands() { return (Map<String, Map<String, Object>>) values.getOrDefault("commands", Map.of()); }
    @SuppressWarnings("unchecked") public Map<String, Map<String, Object>> getPermissions() { return (Map<String, Map<String, Object>>) values.getOrDefault("permissions", Map.of()); }
}
