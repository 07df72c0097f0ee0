// Stand-in for the Bukkit API (the host is not served): dotted-path access to a tree of maps, with defaults.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public abstract void loadFromString(String contents) throws Exception;
    public abstract String saveToString();
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    @SuppressWarnings("unchecked")
    private Object find(String path) {
        // Sections come back as raw Maps here rather than as ConfigurationSection, and an empty
        // path finds null where Bukkit returns the section itself.
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = ((Map<String, Object>) map).get(part);
        }
        return node;
    }

    public Object get(String path) { Object value = find(path); return value == null && defaults != null ? defaults.get(path) : value; }
    public boolean contains(String path, boolean ignoreDefault) { return find(path) != null || !ignoreDefault && defaults != null && defaults.get(path) != null; }
    public boolean contains(String path) { return contains(path, false); }
    public boolean isString(String path) { return get(path) instanceof String; }
    public String getString(String path) { Object value = get(path); return value == null ? null : String.valueOf(value); }
    public String getString(String path, String def) { Object value = find(path); return value == null ? def : String.valueOf(value); }
    public int getInt(String path, int def) { return find(path) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path, boolean def) { return find(path) instanceof Boolean b ? b : def; }

    /** A null value removes the path. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof Map)) { if (value == null) return; child = new LinkedHashMap<String, Object>(); node.put(parts[i], child); }
            node = (Map<String, Object>) child;
        }
        if (value == null) node.remove(parts[parts.length - 1]); else node.put(parts[parts.length - 1], value);
    }

    public Set<String> getKeys(boolean deep) { Set<String> keys = new LinkedHashSet<>(); collect("", root, deep, keys); return keys; }

    @SuppressWarnings("unchecked")
    private static void collect(String prefix, Map<String, Object> node, boolean deep, Set<String> keys) {
        node.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof Map<?, ?> child) collect(prefix + key + ".", (Map<String, Object>) child, true, keys);
        });
    }
}
