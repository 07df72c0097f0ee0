// Stand-in for the Bukkit API (the host is not served): a FileConfiguration read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @Override @SuppressWarnings("unchecked")
    public void loadFromString(String contents) {
        Object loaded = new Yaml().load(contents);
        if (loaded != null && !(loaded instanceof Map)) throw new IllegalArgumentException("Top level is not a map.");
        root = loaded == null ? new LinkedHashMap<>() : (Map<String, Object>) loaded;
    }

    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(root);
    }
}
