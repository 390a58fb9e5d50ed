/*
 * Confines players to a named jail point stored in the plugin config for a set number of minutes,
 * then frees them with a scheduled task. The jail command records the sentence in jailedPlayers,
 * teleports the target and schedules a release; releasePlayer removes the sentence, cancels the
 * timer and tells the player. Sentences are written to the jailed-players section of the config on
 * every change and read back at enable. Because they hold absolute release times, they survive
 * restarts. Move and teleport listeners keep jailed players within jailRadius of their jail point.
 */
package com.dravinia.jailsystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class JailSystem extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Active sentences by player UUID. A player counts as jailed exactly while they have an entry
     * here, and every listener checks this map first.
     */
    private final Map<UUID, JailData> jailedPlayers = new HashMap<>();
    /**
     * Scheduler task id of the pending release for each jailed player. It allows a re-jail, an
     * unjail or shutdown to cancel the timer so that no stale release fires later.
     */
    private final Map<UUID, Integer> jailTasks = new HashMap<>();
    /**
     * Largest allowed straight-line distance, in blocks, from the jail point, read from
     * jail-radius at enable.
     */
    private double jailRadius;
    /**
     * Minutes used when /jail is given no duration, read from default-duration at enable.
     */
    private int defaultDuration;

    @Override
    public void onEnable() {
        DraviniaAdminNotice.register(this);
        // The defaults must be written before the two reads below, or a missing key would come
        // back as 0.
        saveDefaultConfig();
        jailRadius = getConfig().getDouble("jail-radius");
        defaultDuration = getConfig().getInt("default-duration");

        // This runs before the listeners are registered, so the map and the timers are filled
        // before any join or move event is handled.
        loadJailedPlayers();

        Bukkit.getPluginManager().registerEvents(this, this);
        getCommand("jail").setExecutor(this);
        getCommand("unjail").setExecutor(this);

        getLogger().info("JailSystem enabled!");
    }

    @Override
    public void onDisable() {
        // Timers are cancelled before saving so that none fires during shutdown. The saved release
        // times let loadJailedPlayers reschedule them on the next enable.
        for (int taskId : jailTasks.values()) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        jailTasks.clear();
        saveJailedPlayers();
        jailedPlayers.clear();
        getLogger().info("JailSystem disabled!");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This dispatches on the label the sender typed, compared case-insensitively, and not on
        // the command object.
        if (label.equalsIgnoreCase("jail")) {
            return handleJailCommand(sender, args);
        } else if (label.equalsIgnoreCase("unjail")) {
            return handleUnjailCommand(sender, args);
        }
        return false;
    }

    private boolean handleJailCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("jailsystem.jail")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /jail <player> [minutes] | /jail setlocation <name>");
            return true;
        }

        // The setlocation subcommand is checked before any player lookup, so the word is never
        // treated as a player name.
        if (args[0].equalsIgnoreCase("setlocation")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can set jail locations.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(ChatColor.YELLOW + "Usage: /jail setlocation <name>");
                return true;
            }
            setJailLocation((Player) sender, args[1]);
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found or not online: " + args[0]);
            return true;
        }

        // A duration given on the command must parse and be above zero. For example, "/jail Steve
        // 0" and "/jail Steve ten" are both refused, while "/jail Steve" takes defaultDuration
        // unchecked.
        int duration = defaultDuration;
        if (args.length >= 2) {
            try {
                duration = Integer.parseInt(args[1]);
                if (duration <= 0) {
                    sender.sendMessage(ChatColor.RED + "Duration must be a positive number.");
                    return true;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Invalid duration: " + args[1]);
                return true;
            }
        }

        // The target is always sent to the first configured jail. No jail name can be passed on
        // the command.
        String jailName = getDefaultJailName();
        if (jailName == null) {
            sender.sendMessage(ChatColor.RED + "No jail location configured. Use /jail setlocation <name> first.");
            return true;
        }

        jailPlayer(target, jailName, duration, sender.getName());
        sender.sendMessage(ChatColor.GREEN + "Jailed " + target.getName() + " for " + duration + " minute(s).");

        return true;
    }

    private boolean handleUnjailCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("jailsystem.unjail")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /unjail <player>");
            return true;
        }

        UUID uuid = null;
        // An online match is tried first. Otherwise the offline lookup is accepted only if that
        // name has joined before, which lets a sentence be lifted while the player is away.
        Player online = Bukkit.getPlayer(args[0]);
        if (online != null) {
            uuid = online.getUniqueId();
        } else {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(args[0]);
            if (offline.hasPlayedBefore()) {
                uuid = offline.getUniqueId();
            }
        }

        if (uuid == null || !jailedPlayers.containsKey(uuid)) {
            sender.sendMessage(ChatColor.RED + args[0] + " is not currently jailed.");
            return true;
        }

        releasePlayer(uuid, false);
        sender.sendMessage(ChatColor.GREEN + args[0] + " has been released from jail.");

        return true;
    }

    private void setJailLocation(Player player, String name) {
        Location loc = player.getLocation();
        // The name becomes a config key under jails. Setting an existing name overwrites it in
        // place, and saveConfig writes the file right away.
        String path = "jails." + name;
        getConfig().set(path + ".world", loc.getWorld().getName());
        getConfig().set(path + ".x", loc.getX());
        getConfig().set(path + ".y", loc.getY());
        getConfig().set(path + ".z", loc.getZ());
        getConfig().set(path + ".yaw", (double) loc.getYaw());
        getConfig().set(path + ".pitch", (double) loc.getPitch());
        saveConfig();
        player.sendMessage(ChatColor.GREEN + "Jail location '" + name + "' has been set at your current position.");
    }

    private Location getJailLocation(String name) {
        String path = "jails." + name;
        // This returns null when the jail was never set or its world is not loaded. Callers treat
        // null as "skip the teleport or the check" rather than as an error.
        if (!getConfig().contains(path + ".world")) {
            return null;
        }
        String worldName = getConfig().getString(path + ".world");
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }
        double x = getConfig().getDouble(path + ".x");
        double y = getConfig().getDouble(path + ".y");
        double z = getConfig().getDouble(path + ".z");
        float yaw = (float) getConfig().getDouble(path + ".yaw");
        float pitch = (float) getConfig().getDouble(path + ".pitch");
        return new Location(world, x, y, z, yaw, pitch);
    }

    private String getDefaultJailName() {
        ConfigurationSection jails = getConfig().getConfigurationSection("jails");
        if (jails != null && !jails.getKeys(false).isEmpty()) {
            // This takes whichever key the section returns first, so with several jails the choice
            // follows the section's key order.
            return jails.getKeys(false).iterator().next();
        }
        return null;
    }

    private void jailPlayer(Player player, String jailName, int durationMinutes, String jailerName) {
        UUID uuid = player.getUniqueId();

        // A re-jail replaces the old sentence. The pending release is cancelled here so the
        // earlier timer cannot free the player too soon.
        if (jailTasks.containsKey(uuid)) {
            Bukkit.getScheduler().cancelTask(jailTasks.remove(uuid));
        }

        // The long literals keep the arithmetic in long. For example, 5 minutes gives now +
        // 5*60*1000 = now + 300000 ms.
        long releaseTime = System.currentTimeMillis() + (durationMinutes * 60L * 1000L);
        jailedPlayers.put(uuid, new JailData(jailName, releaseTime));
        saveJailedPlayers();

        Location jailLoc = getJailLocation(jailName);
        if (jailLoc != null) {
            player.teleport(jailLoc);
        }

        player.sendMessage(ChatColor.RED + "You have been jailed for " + durationMinutes + " minute(s) by " + jailerName + "!");

        // 20 ticks per second
        long delayTicks = Math.max(1L, durationMinutes * 60L * 20L);
        // Five minutes gives 5*60*20 = 6000 ticks. The max(1) guards a default duration of 0, for
        // which the release would run on the next tick.
        int taskId = Bukkit.getScheduler().runTaskLater(this, () -> releasePlayer(uuid, true), delayTicks).getTaskId();
        jailTasks.put(uuid, taskId);
    }

    private void releasePlayer(UUID uuid, boolean expired) {
        // The map is cleared first, so the player stops counting as jailed even if the steps below
        // fail. The player is not teleported out; they are only free to move.
        jailedPlayers.remove(uuid);

        // When this runs from the release timer itself, the id is still stored. Removing it here
        // keeps jailTasks from holding a stale entry.
        Integer taskId = jailTasks.remove(uuid);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }

        saveJailedPlayers();

        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            if (expired) {
                player.sendMessage(ChatColor.GREEN + "Your jail sentence has expired. You are now free!");
            } else {
                player.sendMessage(ChatColor.GREEN + "You have been released from jail.");
            }
        }
    }

    /**
     * A malformed UUID key makes UUID.fromString throw IllegalArgumentException, and that entry is
     * skipped. Entries whose release time has passed are also skipped, and the next save drops
     * them from the file.
     */
    private void loadJailedPlayers() {
        ConfigurationSection section = getConfig().getConfigurationSection("jailed-players");
        if (section == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (String uuidStr : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                String jailName = section.getString(uuidStr + ".jail");
                long releaseTime = section.getLong(uuidStr + ".release-time");
                if (jailName != null && releaseTime > now) {
                    jailedPlayers.put(uuid, new JailData(jailName, releaseTime));
                    // 50 ms per tick
                    long delayTicks = Math.max(1L, (releaseTime - now) / 50L);
                    int taskId = Bukkit.getScheduler().runTaskLater(this, () -> releasePlayer(uuid, true), delayTicks).getTaskId();
                    jailTasks.put(uuid, taskId);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void saveJailedPlayers() {
        // The whole section is erased before it is rewritten from the map, so released players
        // vanish from the file. Each call writes config.yml to disk.
        getConfig().set("jailed-players", null);
        for (Map.Entry<UUID, JailData> entry : jailedPlayers.entrySet()) {
            String path = "jailed-players." + entry.getKey();
            getConfig().set(path + ".jail", entry.getValue().jailName);
            getConfig().set(path + ".release-time", entry.getValue().releaseTime);
        }
        saveConfig();
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        JailData data = jailedPlayers.get(player.getUniqueId());
        if (data == null) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        // Moves that stay in the same block, such as head turns, return early before the jail
        // lookup and distance math.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
            return;
        }

        Location jailLoc = getJailLocation(data.jailName);
        if (jailLoc == null) {
            return;
        }

        // Worlds are compared before the distance because Location.distance throws
        // IllegalArgumentException for locations in different worlds.
        boolean wrongWorld = !to.getWorld().equals(jailLoc.getWorld());
        boolean tooFar = false;
        if (!wrongWorld) {
            tooFar = to.distance(jailLoc) > jailRadius;
        }

        if (wrongWorld || tooFar) {
            // Setting the destination back to the origin stops the step without cancelling the
            // event. With a radius of 10, a step to 10.4 blocks from the jail point is pushed
            // back.
            event.setTo(from);
            player.sendMessage(ChatColor.RED + "You cannot leave the jail area!");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Teleports caused by plugins pass unchecked. This covers this class's own player.teleport
        // calls, which use the PLUGIN cause, so the jail and join teleports are never blocked.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) {
            return;
        }

        Player player = event.getPlayer();
        JailData data = jailedPlayers.get(player.getUniqueId());
        if (data == null) {
            return;
        }

        Location to = event.getTo();
        if (to == null) {
            return;
        }

        Location jailLoc = getJailLocation(data.jailName);
        if (jailLoc == null) {
            return;
        }

        boolean wrongWorld = !to.getWorld().equals(jailLoc.getWorld());
        boolean tooFar = false;
        if (!wrongWorld) {
            tooFar = to.distance(jailLoc) > jailRadius;
        }

        if (wrongWorld || tooFar) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot teleport out of jail!");
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        JailData data = jailedPlayers.get(uuid);
        if (data == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // A sentence that ran out while the player was offline is ended here, on join.
        if (data.releaseTime <= now) {
            releasePlayer(uuid, true);
            return;
        }

        // Teleport slightly after join so the player is fully spawned
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (player.isOnline()) {
                Location jailLoc = getJailLocation(data.jailName);
                if (jailLoc != null) {
                    player.teleport(jailLoc);
                }
            }
        }, 2L);

        // Integer division rounds down, with a floor of 1. For example, 150000 ms left reports 2
        // minutes.
        long minutesLeft = Math.max(1L, (data.releaseTime - now) / 60000L);
        player.sendMessage(ChatColor.RED + "You are still jailed! Approximately " + minutesLeft + " minute(s) remaining.");

        // Players loaded at enable already have a timer, so a new one is scheduled only when none
        // exists. This prevents two releases from being scheduled.
        if (!jailTasks.containsKey(uuid)) {
            long delayTicks = Math.max(1L, (data.releaseTime - now) / 50L);
            int taskId = Bukkit.getScheduler().runTaskLater(this, () -> releasePlayer(uuid, true), delayTicks).getTaskId();
            jailTasks.put(uuid, taskId);
        }
    }

    /**
     * An immutable pair of the jail name and the absolute release time in epoch milliseconds, as
     * returned by System.currentTimeMillis.
     */
    private static class JailData {
        final String jailName;
        final long releaseTime;

        JailData(String jailName, long releaseTime) {
            this.jailName = jailName;
            this.releaseTime = releaseTime;
        }
    }
}
