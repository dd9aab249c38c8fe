// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.block;

/** Overworld biomes first, then nether, then end; no overworld name contains a nether or end word. */
public enum Biome {
    PLAINS, DESERT, FOREST, DARK_FOREST, TAIGA, SAVANNA, SNOWY_PLAINS, SWAMP, OCEAN,
    NETHER_WASTES, CRIMSON_FOREST, WARPED_FOREST, SOUL_SAND_VALLEY, BASALT_DELTAS,
    THE_END, END_HIGHLANDS, END_MIDLANDS, SMALL_END_ISLANDS, END_BARRENS
}
