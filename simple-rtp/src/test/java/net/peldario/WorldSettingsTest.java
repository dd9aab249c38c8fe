/*
 * Tests WorldSettings directly, without starting the plugin. It covers parsing of shape names,
 * choosing a center from optional x and z values with the spawn filling any missing axis, and
 * clamping a configured Y range to each world's height limits. world() creates a CraftServer in a
 * temporary folder only for the tests that need real worlds, and stop() shuts it down after each
 * test.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.StandInServer;

class WorldSettingsTest {
    @TempDir
    Path root;
    StandInServer server;

    /**
     * Builds a fresh server under the temporary folder and keeps it in the field so that stop()
     * can shut it down. Call this before any server.getWorld lookup in the same test.
     */
    World world(String name) {
        server = new CraftServer(root.toFile(), Set.of("quiet"));
        return server.getWorld(name);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Fixes every other constructor argument, so only the Y range and the optional center
     * coordinates vary between cases.
     */
    static WorldSettings settings(int minY, int maxY, Double centerX, Double centerZ) {
        return new WorldSettings("w", true, 100, WorldSettings.SearchShape.SQUARE, 0, 0, minY, maxY, centerX, centerZ);
    }

    @Test
    void shapeNamesIgnoreCaseAndDefaultToSquare() {
        assertEquals(WorldSettings.SearchShape.CIRCLE, WorldSettings.SearchShape.fromString("circle"));
        // Names are trimmed and matched ignoring case. Anything else, including null, gives
        // SQUARE.
        assertEquals(WorldSettings.SearchShape.CIRCLE, WorldSettings.SearchShape.fromString(" Circle "));
        assertEquals(WorldSettings.SearchShape.SQUARE, WorldSettings.SearchShape.fromString("square"));
        assertEquals(WorldSettings.SearchShape.SQUARE, WorldSettings.SearchShape.fromString("hexagon"));
        assertEquals(WorldSettings.SearchShape.SQUARE, WorldSettings.SearchShape.fromString(null));
    }

    @Test
    void centerTakesEachMissingAxisFromTheSpawn() {
        World world = world("world");
        Location spawn = world.getSpawnLocation();
        // With both axes null there is no center at all. With one axis given, the other is copied
        // from the world spawn.
        assertNull(settings(0, 0, null, null).resolveCenter(world));
        Location onlyX = settings(0, 0, 250.0, null).resolveCenter(world);
        assertEquals(250.0, onlyX.getX());
        assertEquals(spawn.getZ(), onlyX.getZ());
        Location onlyZ = settings(0, 0, null, -40.0).resolveCenter(world);
        assertEquals(spawn.getX(), onlyZ.getX());
        assertEquals(-40.0, onlyZ.getZ());
    }

    @Test
    void heightRangeIsKeptInsideTheWorld() {
        World overworld = world("world");
        // Values outside the world are clamped: the overworld's range here is -64..319 and the
        // nether's is 0..255. A range already inside, such as 70..90, is kept unchanged.
        assertEquals(-64, settings(-200, 500, null, null).resolveMinY(overworld));
        assertEquals(319, settings(-200, 500, null, null).resolveMaxY(overworld));
        assertEquals(70, settings(70, 90, null, null).resolveMinY(overworld));
        assertEquals(90, settings(70, 90, null, null).resolveMaxY(overworld));
        World nether = server.getWorld("world_nether");
        assertEquals(0, settings(-64, 320, null, null).resolveMinY(nether));
        assertEquals(255, settings(-64, 320, null, null).resolveMaxY(nether));
    }
}
