// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    Location getSpawnLocation();

    int getMinHeight();

    int getMaxHeight();

    int getSeaLevel();

    int getHighestBlockYAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    Biome getBiome(int x, int z);

    WorldBorder getWorldBorder();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    /** Paper's form: loads the chunk and calls back on the main thread. */
    void getChunkAtAsync(int x, int z, boolean generate, Consumer<Chunk> callback);

    List<Player> getPlayers();

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
