package org.bukkit;

/** Stand-in for a Bukkit world: the stand-in server loads one per name. */
public class World {
    private final String name;

    World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
