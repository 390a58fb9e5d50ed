/*
 * register wraps the plug-in in a new listener and hands it to the plugin manager, so every later
 * join event reaches onPlayerJoin; the plug-in is kept only to read its name and version when the
 * line is built.
 */
package com.dravinia.jailsystem;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Tells each operator who joins that the plug-in, by its plugin.yml name and version, runs on this server. */
public class DraviniaAdminNotice implements Listener {

    private final JavaPlugin plugin;

    /**
     * Private, so instances exist only through register.
     */
    private DraviniaAdminNotice(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public static void register(JavaPlugin plugin) {
        Bukkit.getPluginManager().registerEvents(new DraviniaAdminNotice(plugin), plugin);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.isOp()) {
            player.sendMessage(ChatColor.YELLOW + plugin.getName() + " v" + plugin.getDescription().getVersion() + " is running on this server.");
        }
    }
}
