package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's static entry point: each call is handed to the running stand-in {@link Server}. */
public final class Bukkit {

    /**
     * Only an exact, case-insensitive name counts here; Bukkit's getPlayer also matches a name
     * prefix.
     */
    public static Player getPlayer(String name) {
        Player player = Server.instance.players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    public static Player getPlayer(UUID uuid) {
        return Server.instance.players.values().stream().filter(player -> player.isOnline() && player.getUniqueId().equals(uuid))
                .findFirst().orElse(null);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer player = Server.instance.players.get(name.toLowerCase());
        return player != null ? player : new OfflinePlayer(name);
    }

    public static World getWorld(String name) {
        return Server.instance.worlds.get(name);
    }

    public static Server getPluginManager() {
        return Server.instance;
    }

    public static Server getScheduler() {
        return Server.instance;
    }
}
