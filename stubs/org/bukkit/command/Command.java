package org.bukkit.command;

/** Stand-in for Bukkit's plug-in command: a command named in plugin.yml and the executor set on it. */
public class Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
