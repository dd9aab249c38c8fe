/*
 * Tests the countdown before a teleport under SLOW, where the menu is not opened, the countdown
 * lasts three seconds and there is no cooldown. Moving more than a small step cancels the
 * countdown, a second request is refused while one runs, and quitting ends it together with its
 * boss bar.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CancelTest extends PluginTestBase {
    static final String SLOW = "open-on-rtp: false\ncountdown-time: 3\ncooldown-time: 0\n";

    @Test
    void movingCancelsButTurningTheHeadDoesNot() throws IOException {
        start(SLOW);
        run("/rtp world");
        server.tick(10);
        // A step of 0.4 blocks keeps the countdown, while the 0.6 step below cancels it, so the
        // tolerance lies between those two.
        run("move 0 0 0", "move 0.4 0 0");
        assertNotNull(awaitTeleport(0, 200), "turning or a small step keeps the countdown");
        run("/rtp world");
        server.tick(10);
        run("move 0.6 0 0");
        assertTrue(chatContains("Teleportation cancelled because you moved..."));
        assertNull(awaitTeleport(1, 200));
        // Two removals are expected: the bar of the first, completed countdown and the bar of the
        // cancelled one.
        assertTrue(player.bossBarEvents().stream().filter("removed"::equals).count() == 2);
    }

    @Test
    void aSecondRequestDuringTheCountdownIsBusy() throws IOException {
        start(SLOW);
        run("/rtp world", "/rtp world");
        assertTrue(chatContains("You already have a teleport in progress."));
        assertNotNull(awaitTeleport(0, 200));
        assertEquals(1, player.teleports().size());
    }

    @Test
    void quittingCancelsTheCountdownAndItsBossBar() throws IOException {
        start(SLOW);
        run("/rtp world");
        server.tick(10);
        run("quit");
        assertTrue(player.bossBarEvents().contains("removed"));
        // Ticking well past the three-second countdown before rejoining shows no teleport was left
        // pending.
        server.tick(200);
        run("join");
        server.tick(100);
        assertTrue(player.teleports().isEmpty());
    }
}
