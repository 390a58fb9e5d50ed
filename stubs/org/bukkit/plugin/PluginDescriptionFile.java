package org.bukkit.plugin;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for Bukkit's plugin.yml description: the file's values. */
public class PluginDescriptionFile extends ConfigurationSection {

    public PluginDescriptionFile(Map<String, Object> values) {
        super(values);
    }

    public String getVersion() {
        return getString("version");
    }
}
