// Stands in for Bukkit's JavaPlugin: a plug-in's server, data folder, YAML config, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server; private File folder; private Logger logger; private FileConfiguration config;

    public final void init(Server server, File folder, Logger logger) { this.server = server; this.folder = folder; this.logger = logger; }
    public void onEnable() {}
    public void onDisable() {}
    public Server getServer() { return server; }
    public File getDataFolder() { return folder; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }
    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    public void saveDefaultConfig() { saveResource("config.yml", false); }

    public void reloadConfig() {
        // A missing config.yml throws here and no jar defaults apply; Bukkit loads an empty config
        // with the jar's config.yml as defaults.
        try { config = new FileConfiguration(new File(folder, "config.yml")); } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }

    public void saveConfig() {
        try { getConfig().save(); } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }

    // Copies a resource from the plug-in's jar into its data folder, leaving an existing file alone unless told to replace it.
    public void saveResource(String name, boolean replace) {
        Path target = folder.toPath().resolve(name);
        // Returns silently; Bukkit logs a warning that the file already exists.
        if (Files.exists(target) && !replace) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalArgumentException("The plug-in's jar holds no " + name);
            Files.createDirectories(target.getParent()); Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }
}
