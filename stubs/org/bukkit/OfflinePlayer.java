package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in for Bukkit's OfflinePlayer: a name with its offline-mode UUID, as the stand-in server knows it. */
public class OfflinePlayer {
    private final String name;

    public OfflinePlayer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasPlayedBefore() {
        return Server.instance.players.containsKey(name.toLowerCase());
    }

    public boolean isOp() {
        return Server.instance.ops.contains(name.toLowerCase());
    }
}
