/*
 * Picks random teleport destinations and checks that a player could stand there. Callers either
 * let findSafeLocation draw 50 or 100 random x/z pairs within a radius, or pass their own int[]
 * pairs to findSafeLocationFromCandidates. Both routes branch on the world's environment.
 * Overworld candidates stand one block above the highest block in their column, while Nether
 * candidates are found by scanning a column vertically. Every candidate goes through
 * isLocationSafe, and the first one that passes is returned, or null when none does. The radius
 * and blacklist can be replaced at runtime and take effect on the next search.
 */
package net.peldario;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class LocationFinder {
    
    private final Random random = new Random();
    /**
     * Default radius used by the one-argument findSafeLocation. It must be positive, because
     * generateCandidateCoordinates passes twice this value to Random.nextInt, which throws on a
     * bound of zero or less.
     */
    private int radius;
    /**
     * Extra block types to reject at the feet, head or floor. Null or empty means only the
     * built-in hazard checks in isLocationSafe apply.
     */
    private Set<Material> blacklistedBlocks;
    
    private static class CoordinatePair {
        final int x;
        final int z;
        
        CoordinatePair(int x, int z) {
            this.x = x;
            this.z = z;
        }
    }
    
    /**
     * Constructor for callers with no blacklist, so isLocationSafe skips the blacklist step.
     */
    public LocationFinder(int radius) {
        this.radius = radius;
        this.blacklistedBlocks = null;
    }
    
    public LocationFinder(int radius, Set<Material> blacklistedBlocks) {
        this.radius = radius;
        this.blacklistedBlocks = blacklistedBlocks;
    }
    
    /**
     * Only later searches see the new value, and it is not validated, so a zero or negative radius
     * makes the next random search throw.
     */
    public void updateRadius(int newRadius) {
        this.radius = newRadius;
    }
    
    public void updateBlacklist(Set<Material> newBlacklist) {
        this.blacklistedBlocks = newBlacklist;
    }
    
    public Location findSafeLocation(World world) {
        return findSafeLocation(world, radius);
    }
    
    public Location findSafeLocation(World world, int customRadius) {
        // Use more attempts for large radii
        int maxAttempts = customRadius > 10000 ? 100 : 50;
        
        // All candidates are drawn before any block is read. A radius of 10001 gets 100 candidates
        // and 10000 gets 50. In the Nether each candidate can cost a full vertical scan rather
        // than one column lookup.
        List<CoordinatePair> candidates = generateCandidateCoordinates(customRadius, maxAttempts);
        
        // Only NETHER gets the vertical scan. Every other environment, including THE_END, uses the
        // highest-block method.
        if (world.getEnvironment() == World.Environment.NETHER) {
            return findSafeLocationInNether(candidates, world);
        }
        
        return findSafeLocationOverworld(candidates, world);
    }
    
    /**
     * Each array is read as x at index 0 and z at index 1. The list order is kept, so the first
     * safe entry wins.
     */
    public Location findSafeLocationFromCandidates(World world, List<int[]> candidateCoords) {
        if (world.getEnvironment() == World.Environment.NETHER) {
            return findSafeLocationInNetherFromCoords(candidateCoords, world);
        }
        
        return findSafeLocationOverworldFromCoords(candidateCoords, world);
    }
    
    private List<CoordinatePair> generateCandidateCoordinates(int customRadius, int maxAttempts) {
        List<CoordinatePair> candidates = new ArrayList<>();
        
        for (int i = 0; i < maxAttempts; i++) {
            // nextInt(2r) - r yields values from -r to r - 1. For example, r = 1000 gives x and z
            // in -1000..999.
            int x = random.nextInt(2 * customRadius) - customRadius;
            int z = random.nextInt(2 * customRadius) - customRadius;
            candidates.add(new CoordinatePair(x, z));
        }
        
        return candidates;
    }
    
    private Location findSafeLocationOverworld(List<CoordinatePair> candidates, World world) {
        for (CoordinatePair coord : candidates) {
            try {
                // The highest block in the column becomes the floor, and the location below is
                // placed one block above it.
                int y = world.getHighestBlockYAt(coord.x, coord.z);
                
                // Rejects columns with no usable floor at or below 0, and floors so high that the
                // feet would be at or beyond the world's maximum height. With a maximum height of
                // 320, a top block at y 319 is skipped.
                if (y <= 0 || y >= world.getMaxHeight() - 1) {
                    continue;
                }
                
                // The 0.5 offsets centre the player in the block instead of on its corner.
                Location location = new Location(world, coord.x + 0.5, y + 1, coord.z + 0.5);
                
                if (!isLocationSafe(location)) {
                    continue;
                }
                
                return location;
                
            } catch (Exception e) {
                continue;
            }
        }
        
        return null;
    }
    
    /**
     * Same logic as findSafeLocationOverworld, for caller-supplied coordinate arrays.
     */
    private Location findSafeLocationOverworldFromCoords(List<int[]> candidateCoords, World world) {
        for (int[] coord : candidateCoords) {
            try {
                int y = world.getHighestBlockYAt(coord[0], coord[1]);
                
                if (y <= 0 || y >= world.getMaxHeight() - 1) {
                    continue;
                }
                
                Location location = new Location(world, coord[0] + 0.5, y + 1, coord[1] + 0.5);
                
                if (!isLocationSafe(location)) {
                    continue;
                }
                
                return location;
                
            } catch (Exception e) {
                continue;
            }
        }
        
        return null;
    }
    
    /**
     * Tries candidates in order and returns the first column where the vertical scan finds a spot.
     */
    private Location findSafeLocationInNether(List<CoordinatePair> candidates, World world) {
        for (CoordinatePair coord : candidates) {
            Location location = findSafeLocationInNether(coord.x, coord.z, world);
            if (location != null) {
                return location;
            }
        }
        
        return null;
    }
    
    private Location findSafeLocationInNetherFromCoords(List<int[]> candidateCoords, World world) {
        for (int[] coord : candidateCoords) {
            Location location = findSafeLocationInNether(coord[0], coord[1], world);
            if (location != null) {
                return location;
            }
        }
        
        return null;
    }
    
    private Location findSafeLocationInNether(int x, int z, World world) {
        // Reuses a single Location object while scanning
        int startY = 32 + random.nextInt(89);
        Location tempLocation = new Location(world, x + 0.5, 0, z + 0.5);
        
        // Search upward from start position
        for (int y = startY; y < 120; y++) {
            // Feet go at y + 1, so y is the floor block that isLocationSafe must find solid. With
            // a start of 120, this upward loop does not run at all.
            tempLocation.setY(y + 1);
            if (isLocationSafe(tempLocation)) {
                return tempLocation.clone(); // Clone only when returning
            }
        }
        
        // Search downward from start position
        for (int y = startY - 1; y > 32; y--) {
            // Together with the upward pass, every floor height from 33 (or 32 when the start is
            // 32) up to 119 is tried once.
            tempLocation.setY(y + 1);
            if (isLocationSafe(tempLocation)) {
                return tempLocation.clone(); // Clone only when returning
            }
        }
        
        // Linear search from top to bottom as fallback
        for (int y = 119; y > 32; y--) {
            // Scans from the top down across the same band, so the highest safe floor wins here.
            tempLocation.setY(y + 1);
            if (isLocationSafe(tempLocation)) {
                return tempLocation.clone(); // Clone only when returning
            }
        }
        
        return null;
    }
    
    /**
     * Needs a solid floor and non-solid feet and head blocks, none of them blacklisted or a listed
     * hazard. Any exception while reading blocks counts as unsafe.
     */
    private boolean isLocationSafe(Location location) {
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        World world = location.getWorld();
        
        try {
            Material feetBlock = world.getBlockAt(x, y, z).getType();
            Material belowBlock = world.getBlockAt(x, y - 1, z).getType();
            Material headBlock = world.getBlockAt(x, y + 1, z).getType();
            
            // The three cheap solidity tests come first, so the set lookups and hazard list only
            // run for standable spots.
            if (feetBlock.isSolid()) {
                return false;
            }
            
            if (headBlock.isSolid()) {
                return false;
            }
            
            if (!belowBlock.isSolid()) {
                return false;
            }
            
            // Skipped entirely when no blacklist is configured.
            if (blacklistedBlocks != null && !blacklistedBlocks.isEmpty()) {
                if (blacklistedBlocks.contains(feetBlock) || 
                    blacklistedBlocks.contains(belowBlock) ||
                    blacklistedBlocks.contains(headBlock)) {
                    return false;
                }
            }
            
            // Water, lava and fire are not solid, so they would pass the tests above. They are
            // rejected here even without a blacklist, along with magma and cactus floors that hurt
            // on contact.
            if (feetBlock == Material.LAVA || feetBlock == Material.WATER ||
                feetBlock == Material.FIRE || feetBlock == Material.SOUL_FIRE ||
                headBlock == Material.LAVA || headBlock == Material.WATER ||
                headBlock == Material.FIRE || headBlock == Material.SOUL_FIRE ||
                belowBlock == Material.LAVA || belowBlock == Material.WATER ||
                belowBlock == Material.MAGMA_BLOCK ||
                belowBlock == Material.CACTUS) {
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            return false;
        }
    }
}
