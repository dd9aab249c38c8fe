/*
 * Tests the location cache under CACHED: three spots, refilled every tick, with no countdown or
 * cooldown. After 200 ticks of filling, /rtp teleports on the next tick with no search message.
 * With the cache off, Searching is shown and no teleport has happened yet. A reload empties the
 * cache, so the next request searches, and 300 more ticks refill it.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class LocationCacheTest extends PluginTestBase {
    static final String CACHED = "open-on-rtp: false\ncountdown-time: 0\ncooldown-time: 0\n"
            + "location-cache: {enabled: true, size: 3, refill-interval-ticks: 1}\n";

    @Test
    void rtpTakesACachedSpotWithoutSearching() throws IOException {
        start(CACHED);
        server.tick(200);
        run("/rtp world");
        server.tick(1);
        assertEquals(1, player.teleports().size(), "teleported on the first tick");
        assertTrue(player.actionBars().stream().noneMatch(a -> a.contains("Searching")));
    }

    @Test
    void withoutACachedSpotRtpSearchesFirst() throws IOException {
        start(CACHED.replace("enabled: true", "enabled: false"));
        server.tick(200);
        run("/rtp world");
        server.tick(1);
        assertEquals(0, player.teleports().size());
        assertTrue(contains(player.actionBars(), "Searching for a safe spot..."));
    }

    @Test
    void reloadRestartsTheCache() throws IOException {
        start(CACHED);
        server.tick(200);
        run("op", "/rtpreload", "/rtp world");
        server.tick(1);
        // Only one tick has passed since the reload, so a teleport here could only have come from
        // the old spots.
        assertEquals(0, player.teleports().size(), "the old spots were dropped");
        server.tick(300);
        run("/rtp world");
        server.tick(1);
        // Two teleports in all: the searched one after the reload, finished during the 300 ticks,
        // and this cached one.
        assertEquals(2, player.teleports().size(), "refilled after the reload");
    }
}
