/*
 * Checks biome-targeted random teleports. Each command form must land in the named biome. Requests
 * are refused with a message when the feature is off, the permission is missing, no name is given
 * or the name is unknown. A search for a biome the world lacks must end in failure and free the
 * player for another request. Each test starts a fresh server through PluginTestBase and ticks
 * until a teleport arrives.
 */
package net.peldario;

import static net.peldario.RandomTeleportTest.FAST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Location;
import org.bukkit.block.Biome;
import org.junit.jupiter.api.Test;

class BiomeTest extends PluginTestBase {

    @Test
    void eachBiomeFormLandsInThatBiome() throws IOException {
        start(FAST + "radius: 400\n");
        for (String command : new String[] {"/rtp biome desert", "/rtp world taiga", "/rtp world 300 dark-forest"}) {
            Location target = teleport(command, 400);
            assertNotNull(target, command);
            // The expected biome is the command's last word, upper-cased with hyphens turned to
            // underscores, so dark-forest gives DARK_FOREST and taiga gives TAIGA.
            Biome expected = Biome.valueOf(command.substring(command.lastIndexOf(' ') + 1).toUpperCase().replace('-', '_'));
            assertEquals(expected, target.getWorld().getBiome(target.getBlockX(), target.getBlockZ()), command);
        }
    }

    @Test
    void biomeRequestsAreRefusedWhenOffUnknownOrNotPermitted() throws IOException {
        start(FAST + "biome-rtp: {enabled: false}\n");
        assertNull(teleport("/rtp biome desert", 50));
        assertTrue(chatContains("Biome RTP is disabled on this server."));
        assertNull(teleport("/rtp world desert", 50));
        // Both the biome subcommand and the world form with a biome name are refused, each adding
        // one refusal line.
        assertEquals(2, player.chat().stream().filter(l -> l.contains("Biome RTP is disabled")).count());

        // A new server started without the biome-rtp switch checks the refusals that come after
        // the feature check.
        server.shutdown();
        start(FAST);
        run("perm -simplertp.biome");
        assertNull(teleport("/rtp world 100 desert", 50));
        assertTrue(chatContains("You do not have permission to RTP to a specific biome."));
        run("perm +simplertp.biome");
        assertNull(teleport("/rtp biome", 50));
        assertTrue(chatContains("Usage: /rtp biome <biome name>"));
        assertNull(teleport("/rtp world moon", 50));
        assertTrue(chatContains("Unknown biome 'moon'."));
    }

    @Test
    void aBiomeTheWorldLacksFailsOnceTheAttemptsAreUsedUp() throws IOException {
        // The nether is allowed and the search time is set long, so the plains search ends by
        // using up its attempts.
        start(FAST + "allow-nether: true\nteleport-max-search-seconds: 600\n");
        assertNotNull(teleport("/rtp world_nether", 300));
        assertNull(teleport("/rtp biome plains", 300));
        assertTrue(chatContains("Failed to find a safe location"));
        // A success right after the failure shows the failed search released the player's
        // in-progress state.
        assertNotNull(teleport("/rtp biome crimson_forest", 300), "no longer busy");
    }
}
