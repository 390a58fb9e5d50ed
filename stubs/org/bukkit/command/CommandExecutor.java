package org.bukkit.command;

/** Stand-in for Bukkit's CommandExecutor: what runs a command that plugin.yml names. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
