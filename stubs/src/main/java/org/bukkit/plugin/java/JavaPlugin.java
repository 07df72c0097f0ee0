// Stand-in for the Bukkit API (the host is not served): the plug-in base class with its data folder, config and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the stand-in host's loader before the plug-in is enabled. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.logger = logger;
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public final String getName() { return description.getName(); }
    @Override public final boolean isEnabled() { return enabled; }

    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    public final Server getServer() { return server; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(this, name); }

    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }

    public void reloadConfig() {
        try {
            YamlConfiguration next = new YamlConfiguration();
            File file = new File(dataFolder, "config.yml");
            if (file.exists()) next.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            try (InputStream defaults = getResource("config.yml")) {
                if (defaults != null) { YamlConfiguration bundled = new YamlConfiguration(); bundled.loadFromString(new String(defaults.readAllBytes(), StandardCharsets.UTF_8)); next.setDefaults(bundled); }
            }
            config = next;
        } catch (Exception error) { throw new IllegalStateException("Cannot load config.yml", error); }
    }

    public void saveConfig() {
        try { Files.createDirectories(dataFolder.toPath()); Files.writeString(new File(dataFolder, "config.yml").toPath(), getConfig().saveToString()); }
        catch (IOException error) { logger.severe("Could not save config.yml: " + error.getMessage()); }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) return;
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }
}
