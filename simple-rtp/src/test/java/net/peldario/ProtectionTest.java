/*
 * Tests ProtectionMgr with GriefPrevention loaded. Random teleports within 60 blocks of spawn must
 * avoid a claim that covers the whole square except z above spawn + 40. A ProtectionMgr built
 * directly refuses a point inside a claim and allows one outside. It allows everything when setup
 * was never called, and again after GriefPrevention is disabled and setup runs once more.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class ProtectionTest extends PluginTestBase {

    @Test
    void rtpNeverLandsInsideAClaim() throws IOException {
        start(RandomTeleportTest.FAST + "worlds:\n  world: {radius: 60}\n", "griefprevention");
        Location spawn = server.getWorld("world").getSpawnLocation();
        int x = spawn.getBlockX();
        int z = spawn.getBlockZ();
        // The claim spans x ± 60 and z from −60 to +40 around spawn, so the only free strip within
        // the 60 radius is z from spawn + 41 to spawn + 60.
        run("claim world " + (x - 60) + " " + (z - 60) + " " + (x + 60) + " " + (z + 40));
        for (int i = 0; i < 5; i++) {
            Location target = teleport("/rtp world", 400);
            assertNotNull(target);
            assertTrue(target.getBlockZ() > z + 40, "outside the claim: " + target);
        }
    }

    @Test
    void claimsBlockOnlyWhileGriefPreventionIsHooked() throws IOException {
        start(null, "griefprevention");
        World world = server.getWorld("world");
        run("claim world 0 0 10 10");
        JavaPlugin plugin = (JavaPlugin) server.getPluginManager().getPlugin("Simple_RTP");
        ProtectionMgr hooked = new ProtectionMgr(Logger.getLogger("test"));
        hooked.setup(plugin);
        assertFalse(hooked.isAllowed(new Location(world, 5.5, 70, 5.5)));
        // x 11.5 lies just outside a claim whose corners are 0 and 10.
        assertTrue(hooked.isAllowed(new Location(world, 11.5, 70, 5.5)));
        assertTrue(new ProtectionMgr(Logger.getLogger("test")).isAllowed(new Location(world, 5.5, 70, 5.5)), "not set up");
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("GriefPrevention"));
        // setup clears the old hook before checking for the plugin, so calling it after
        // GriefPrevention is disabled removes claim checks.
        hooked.setup(plugin);
        assertTrue(hooked.isAllowed(new Location(world, 5.5, 70, 5.5)), "GriefPrevention disabled");
    }
}
