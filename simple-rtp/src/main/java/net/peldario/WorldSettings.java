package net.peldario;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * The RTP settings of one world, as read by ConfigMgr. Instances are immutable; withEnabled gives
 * a changed copy.
 */
public class WorldSettings {

    public enum SearchShape {
        SQUARE,
        CIRCLE;

        /**
         * Ignores case. Null or an unknown name gives SQUARE.
         */
        public static SearchShape fromString(String value) {
            if (value != null && value.trim().toUpperCase(Locale.ROOT).equals("CIRCLE")) {
                return CIRCLE;
            }
            return SQUARE;
        }
    }

    private final String name;
    private final boolean enabled;
    private final int radius;
    private final SearchShape shape;
    private final long cooldownTime;
    private final double cost;
    private final int minY;
    private final int maxY;
    private final Double centerX;
    private final Double centerZ;

    public WorldSettings(String name, boolean enabled, int radius, SearchShape shape, long cooldownTime, double cost,
                         int minY, int maxY, Double centerX, Double centerZ) {
        this.name = name;
        this.enabled = enabled;
        this.radius = radius;
        this.shape = shape;
        this.cooldownTime = cooldownTime;
        this.cost = cost;
        this.minY = minY;
        this.maxY = maxY;
        this.centerX = centerX;
        this.centerZ = centerZ;
    }

    public WorldSettings withEnabled(boolean enabled) {
        return new WorldSettings(name, enabled, radius, shape, cooldownTime, cost, minY, maxY, centerX, centerZ);
    }

    public String getName() { return name; }
    public boolean isEnabled() { return enabled; }
    public int getRadius() { return radius; }
    public SearchShape getShape() { return shape; }
    public long getCooldownTime() { return cooldownTime; }
    public double getCost() { return cost; }

    /**
     * Returns null when no center axis is configured. An axis that is not configured comes from
     * the world's spawn, so a center with only x set keeps the spawn's z.
     */
    public Location resolveCenter(World world) {
        if (centerX == null && centerZ == null) {
            return null;
        }
        Location spawn = world.getSpawnLocation();
        return new Location(world, centerX != null ? centerX : spawn.getX(), spawn.getY(), centerZ != null ? centerZ : spawn.getZ());
    }

    /**
     * The configured min-y, raised to the world's lowest block.
     */
    public int resolveMinY(World world) {
        return Math.max(minY, world.getMinHeight());
    }

    /**
     * The configured max-y, lowered to the world's highest block.
     */
    public int resolveMaxY(World world) {
        return Math.min(maxY, world.getMaxHeight() - 1);
    }
}
