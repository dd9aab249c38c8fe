/*
 * Checks how /rtp treats a typed radius. A typed radius limits how far from spawn the destination
 * lands. A zero or too-large radius, or an unknown world name, is refused with a chat message.
 * With radius-override-enabled false, the world's configured radius applies whatever the player
 * types.
 */
package net.peldario;

import static net.peldario.RandomTeleportTest.FAST;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class RadiusTest extends PluginTestBase {

    @Test
    void aTypedRadiusBoundsTheSpot() throws IOException {
        // The config radius of 5000 is far wider than the typed 40, so landing within 41 of spawn
        // can only come from the typed value; 41 allows one block over 40.
        start(FAST + "radius: 5000\n");
        // Both argument forms are covered: a radius on its own, and a world name followed by a
        // radius.
        for (String command : new String[] {"/rtp 40", "/rtp world 40"}) {
            Location target = teleport(command, 200);
            assertNotNull(target, command);
            assertNearSpawn(target, 41);
        }
    }

    @Test
    void radiusOutOfRangeOrUnknownWorldIsRefused() throws IOException {
        start(FAST);
        // 0 fails the lower bound and 100001 is one past the 100000 maximum; a word that is not a
        // number, such as "nowhere", is taken as a world name and refused because no such world
        // exists.
        assertNull(teleport("/rtp 0", 50));
        assertTrue(chatContains("Radius must be greater than 0!"));
        assertNull(teleport("/rtp world 100001", 50));
        assertTrue(chatContains("Radius cannot exceed 100000!"));
        assertNull(teleport("/rtp nowhere", 50));
        assertTrue(chatContains("World 'nowhere' does not exist."));
    }

    @Test
    void withoutRadiusOverrideTheWorldRadiusApplies() throws IOException {
        // The world radius of 30 must beat the typed 50000 on every one of five runs; 31 gives one
        // block of slack.
        start(FAST + "radius-override-enabled: false\nworlds:\n  world: {radius: 30}\n");
        for (int i = 0; i < 5; i++) {
            Location target = teleport("/rtp 50000", 200);
            assertNotNull(target);
            assertNearSpawn(target, 31);
        }
    }
}
