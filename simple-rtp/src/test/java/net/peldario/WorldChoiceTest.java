/*
 * Checks world selection with /rtp. Nether teleports stay in the nether and land on safe spots
 * within Y 32..120. Requests are refused, with the matching message, when allow-nether is off,
 * when a world has enabled: false, or when the player lacks the per-world permission node.
 */
package net.peldario;

import static net.peldario.RandomTeleportTest.FAST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class WorldChoiceTest extends PluginTestBase {

    @Test
    void netherSpotsAreFoundBelowTheRoof() throws IOException {
        start(FAST + "allow-nether: true\n");
        for (int i = 0; i < 5; i++) {
            Location target = teleport("/rtp world_nether", 300);
            assertNotNull(target);
            assertEquals("world_nether", target.getWorld().getName());
            // 32..120 is the Y range this test expects for nether spots, checked with the same
            // safety rules as the overworld.
            RandomTeleportTest.assertSafe(target, 32, 120);
        }
    }

    @Test
    void switchedOffWorldsAndMissingPermissionsAreRefused() throws IOException {
        // world is switched off explicitly, and world_the_end gets an empty settings block.
        // allow-nether is left unset, so the nether request must be refused as disabled.
        start(FAST + "worlds:\n  world: {enabled: false}\n  world_the_end: {}\n");
        assertNull(teleport("/rtp world_nether", 100));
        assertTrue(chatContains("Random teleport is disabled in world 'world_nether'"), "allow-nether is false");
        assertNull(teleport("/rtp world", 100));
        assertTrue(chatContains("Random teleport is disabled in world 'world'"), "enabled: false");
        // Once all world nodes are revoked, world_the_end is refused for permission before any
        // check that it is enabled.
        run("perm -simplertp.world.*");
        assertNull(teleport("/rtp world_the_end", 100));
        assertTrue(chatContains("You do not have permission to teleport to world 'world_the_end'"));
        // After the node is granted, the refusal changes to "disabled", which shows the permission
        // check now passes.
        run("perm +simplertp.world.world_the_end", "/rtp world_the_end");
        assertTrue(chatContains("Random teleport is disabled in world 'world_the_end'"), "the node lets the request through");
    }
}
