/*
 * Runs /rtp end to end on the test server and checks both where the player lands and what the
 * player is shown on the way. The countdown test asserts on chat, action bar, boss bar, title,
 * sound and particle records after set numbers of ticks. The location tests repeat the teleport
 * many times and check each spot against assertSafe. assertSafe requires free feet and head, solid
 * ground, no hazard block, a Y within range and a position inside the border at a block centre.
 * WorldChoiceTest reuses assertSafe.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class RandomTeleportTest extends PluginTestBase {
    /**
     * Other tests put FAST in front of their own YAML: open-on-rtp off, a one-second countdown and
     * no cooldown, so teleports can run back to back.
     */
    static final String FAST = "open-on-rtp: false\ncountdown-time: 1\ncooldown-time: 0\n";
    /**
     * Blocks that may be at none of the three positions checked by assertSafe: feet, head or the
     * ground below.
     */
    static final Set<Material> HAZARDS = Set.of(Material.WATER, Material.LAVA, Material.FIRE, Material.SOUL_FIRE,
            Material.MAGMA_BLOCK, Material.CACTUS);

    @Test
    void rtpCountsDownWithFeedbackThenTeleportsToASafeSpot() throws IOException {
        start("open-on-rtp: false\ncountdown-time: 2\ncountdown-display: {title-enabled: true}\n"
                + "particles: {countdown: {enabled: true}, teleport: {enabled: true}}\n");
        run("/rtp");
        // One tick lets the command's first step run. The boss bar's first event is then full, at
        // 1.00.
        server.tick(1);
        assertTrue(chatContains("Teleporting in 2 seconds"));
        assertTrue(contains(player.actionBars(), "Teleporting in 2s."));
        assertTrue(player.bossBarEvents().get(0).contains("(1.00)"));
        // 0.50 is one second left of the two-second countdown; by 26 ticks such an event must have
        // been recorded.
        server.tick(25);
        assertTrue(player.bossBarEvents().stream().anyMatch(e -> e.contains("(0.50)")), "boss bar fills down");
        assertTrue(contains(player.titles(), "Teleporting | in 2 seconds"));
        Location target = awaitTeleport(0, 200);
        assertNotNull(target);
        // No world settings are given here, so 64 to 320 is the Y range the test expects from the
        // defaults.
        assertSafe(target, 64, 320);
        // A few more ticks let the messages that follow the teleport arrive before they are
        // checked.
        server.tick(3);
        assertTrue(chatContains("You have been teleported randomly!"));
        assertTrue(contains(player.titles(), "Teleported Randomly | Coordinates: X=" + target.getBlockX() + ", Z=" + target.getBlockZ()));
        // One banjo sound at the start plus one for each of the two countdown seconds gives at
        // least 3.
        assertTrue(player.sounds().stream().filter(s -> s.startsWith("BLOCK_NOTE_BLOCK_BANJO")).count() >= 3, "start and each second");
        assertTrue(player.sounds().stream().anyMatch(s -> s.startsWith("ENTITY_ENDERMAN_TELEPORT")));
        assertTrue(player.particles().stream().anyMatch(p -> p.startsWith("PORTAL")));
        assertTrue(player.particles().stream().anyMatch(p -> p.startsWith("CLOUD")));
        assertTrue(player.bossBarEvents().contains("removed"));
    }

    @Test
    void everySpotIsSafeWithinTheYRangeAndTheCircleAroundTheCenter() throws IOException {
        // Circle of radius 150 around x 500, z -300, with Y limited to 70..76. Fifteen runs give
        // the random search many chances to stray.
        start(FAST + "worlds:\n  world: {radius: 150, shape: circle, min-y: 70, max-y: 76, center: {x: 500, z: -300}}\n");
        for (int i = 0; i < 15; i++) {
            Location target = teleport("/rtp world", 200);
            assertNotNull(target, "attempt " + i);
            assertSafe(target, 70, 76);
            // The offsets are taken from the configured center; dz adds 300 because the center's z
            // is -300. For example, z = -200 gives dz = 100.
            double dx = target.getX() - 500;
            double dz = target.getZ() + 300;
            // 151 allows one block beyond the radius of 150 for the distance from the center.
            assertTrue(Math.sqrt(dx * dx + dz * dz) <= 151, "inside the circle: " + target);
        }
    }

    @Test
    void blacklistedGroundIsNeverUsed() throws IOException {
        // A center inside a desert region, where every column is sand.
        String desert = "worlds:\n  world: {radius: 20, center: {x: 96, z: 32}}\n";
        // Five attempts and a one-second search limit make the search give up quickly once every
        // column is refused, so the teleport returns null and the failure message is shown.
        start(FAST + desert + "safe-location-attempts: 5\nteleport-max-search-seconds: 1\nblacklisted-blocks: [SAND]\n");
        assertNull(teleport("/rtp world", 200));
        assertTrue(chatContains("Failed to find a safe location"));
    }

    @Test
    void theRadiusIsClampedInsideTheWorldBorder() throws IOException {
        start(FAST);
        // A border of size 200 spans 100 blocks each way from its center. The bound of 85 fits the
        // same margin as the 184 used below for a 400 border (200 minus 16): 100 minus 16 is 84,
        // plus one block of slack.
        server.getWorld("world").getWorldBorder().setSize(200);
        for (int i = 0; i < 5; i++) {
            Location target = teleport("/rtp world 50000", 200);
            assertNotNull(target);
            assertNearSpawn(target, 85);
        }
        // A center 150 blocks from the border's center leaves a radius of 184 - 150.
        server.getWorld("world").getWorldBorder().setSize(400);
        // The config file on disk is replaced, then reloaded by an op. Only x is set for the
        // center, so z still comes from the spawn.
        Files.writeString(dataFolder().resolve("config.yml"), FAST + "worlds:\n  world: {center: {x: 150}}\n");
        run("op", "/rtpreload");
        for (int i = 0; i < 15; i++) {
            Location target = teleport("/rtp world 50000", 200);
            assertNotNull(target);
            // 115..185 is x 150 plus or minus 35, which is the 34 from above with one block of
            // slack.
            assertTrue(target.getX() >= 115 && target.getX() <= 185, "within 34 of x 150, so inside the border: " + target);
        }
    }

    /**
     * Fails the test unless the landing spot has non-solid feet and head blocks, solid ground, no
     * HAZARDS block at any of the three, a Y within minY..maxY, |x| and |z| under half the border
     * size, and an x at a block centre.
     */
    static void assertSafe(Location target, int minY, int maxY) {
        World world = target.getWorld();
        int x = target.getBlockX();
        int y = target.getBlockY();
        int z = target.getBlockZ();
        Material feet = world.getBlockAt(x, y, z).getType();
        Material head = world.getBlockAt(x, y + 1, z).getType();
        Material ground = world.getBlockAt(x, y - 1, z).getType();
        assertFalse(feet.isSolid() || head.isSolid(), "free feet and head at " + target);
        assertTrue(ground.isSolid(), "solid ground at " + target);
        assertFalse(HAZARDS.contains(feet) || HAZARDS.contains(head) || HAZARDS.contains(ground), "no hazard at " + target);
        assertTrue(y >= minY && y <= maxY, "y in range: " + target);
        // Half the border size is compared with |x| and |z|, so this measures the border from x 0,
        // z 0.
        double half = world.getWorldBorder().getSize() / 2;
        assertTrue(Math.abs(x) < half && Math.abs(z) < half, "inside the border: " + target);
        // Math.abs is needed because % keeps the sign of x: for example, -12.5 % 1 is -0.5 and
        // 12.5 % 1 is 0.5.
        assertEquals(0.5, Math.abs(target.getX() % 1), 1e-9, "block centre");
    }
}
