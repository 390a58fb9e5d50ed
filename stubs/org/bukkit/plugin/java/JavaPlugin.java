package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's JavaPlugin: the plug-in that the stand-in server creates, with config.yml in its data folder. */
public abstract class JavaPlugin {
    private final PluginDescriptionFile description = Server.instance.description;
    private final Path configFile = Server.instance.folder.resolve("plugins/" + getName() + "/config.yml");
    private Map<String, Object> config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return description.getString("name");
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Command getCommand(String name) {
        return Server.instance.commands.get(name);
    }

    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    public void saveDefaultConfig() {
        try {
            if (!Files.exists(configFile)) {
                Files.createDirectories(configFile.getParent());
                Files.copy(getClass().getResourceAsStream("/config.yml"), configFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ConfigurationSection getConfig() {
        if (config == null) {
            try {
                // Unlike Bukkit, no defaults come from the bundled config.yml, so a key missing
                // from the file reads as null or 0.
                Map<String, Object> loaded = Files.exists(configFile) ? new Yaml().load(Files.readString(configFile)) : null;
                config = loaded != null ? loaded : new LinkedHashMap<>();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new ConfigurationSection(config);
    }

    /**
     * If getConfig was never called this dumps null, where Bukkit first loads the file.
     */
    public void saveConfig() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.createDirectories(configFile.getParent());
            Files.writeString(configFile, new Yaml(options).dump(config));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
