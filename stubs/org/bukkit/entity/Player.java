package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/** Stand-in for Bukkit's Player: an online player of the stand-in server, whose messages it prints. */
public class Player extends OfflinePlayer implements CommandSender {
    public boolean online;
    public Location location;

    public Player(String name) {
        super(name);
    }

    public Location getLocation() {
        return location;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return isOp();
    }

    @Override
    public void sendMessage(String message) {
        Server.instance.sendMessage("[" + getName() + "] " + message);
    }

    public boolean teleport(Location to) {
        return teleport(to, TeleportCause.PLUGIN);
    }

    public boolean teleport(Location to, TeleportCause cause) {
        return move(new PlayerTeleportEvent(this, location, to, cause));
    }

    /** Fires the event and moves the player where it leaves {@code to}, unless it is cancelled. */
    public boolean move(PlayerMoveEvent event) {
        Server.instance.fire(event);
        if (!event.isCancelled()) {
            location = event.getTo();
        }
        return !event.isCancelled();
    }
}
