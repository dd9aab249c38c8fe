// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit;

/** The materials the plug-in and its libraries name; isSolid tells whether a player can stand on it. */
public enum Material {
    AIR(false), CAVE_AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), SAND(true), SANDSTONE(true),
    GRAVEL(true), SNOW_BLOCK(true), WATER(false), LAVA(false), CACTUS(true), FIRE(false), SOUL_FIRE(false),
    MAGMA_BLOCK(true), BEDROCK(true), NETHERRACK(true), SOUL_SAND(true), BASALT(true), CRIMSON_NYLIUM(true),
    WARPED_NYLIUM(true), END_STONE(true), OAK_LEAVES(true), SWEET_BERRY_BUSH(false), POWDER_SNOW(false),
    PLAYER_HEAD(false), GRAY_STAINED_GLASS_PANE(false), BLACK_STAINED_GLASS_PANE(false), COMPASS(false),
    ENDER_PEARL(false), WRITTEN_BOOK(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
