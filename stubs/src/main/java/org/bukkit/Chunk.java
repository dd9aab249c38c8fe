// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    boolean load();
}
