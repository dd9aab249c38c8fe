// Stand-in for GriefPrevention, written for this project's tests and runner.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.World;

/** A rectangle of block columns, corners inclusive and in any order. */
public class Claim {
    private final World world;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;

    public Claim(World world, int x1, int z1, int x2, int z2) {
        this.world = world;
        this.minX = Math.min(x1, x2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxZ = Math.max(z1, z2);
    }

    boolean contains(Location location) {
        int x = location.getBlockX();
        int z = location.getBlockZ();
        return location.getWorld() == world && x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    @Override
    public String toString() {
        return "Claim[" + world.getName() + " " + minX + ".." + maxX + ", " + minZ + ".." + maxZ + "]";
    }
}
