package org.bukkit;

/** Stand-in for Bukkit's chat colours: each is the colour code that the stand-in server strips when it prints. */
public enum ChatColor {
    RED('c'), YELLOW('e'), GREEN('a');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
