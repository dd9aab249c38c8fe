/*
 * Tests cooldowns under BASE, with no countdown and the nether allowed. A single shared cooldown
 * reports the seconds left when it refuses a request. Per-world cooldowns follow each world's own
 * time. A cooldown permission replaces the world's time, and the lowest one held wins. The last
 * test reads Main.getCooldownRemaining directly, which returns milliseconds.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CooldownTest extends PluginTestBase {
    static final String BASE = "open-on-rtp: false\ncountdown-time: 0\nallow-nether: true\n";

    @Test
    void aSecondRtpInsideTheCooldownIsRefusedWithTheSecondsLeft() throws IOException {
        start(BASE + "cooldown-time: 120\n");
        assertNotNull(teleport("/rtp world", 200));
        assertNull(teleport("/rtp world", 50));
        // The message may show 119 or 120 seconds, since some ticks pass between the teleport and
        // the refused request.
        assertTrue(player.chat().stream().anyMatch(l -> l.matches(".*You must wait 1(19|20) seconds.*")), player.chat().toString());
        // Another world is refused as well because cooldown-per-world is off.
        assertNull(teleport("/rtp world_nether", 50), "one shared cooldown");
    }

    @Test
    void perWorldCooldownsUseEachWorldsTime() throws IOException {
        start(BASE + "cooldown-per-world: true\nworlds:\n  world: {cooldown-time: 60}\n  world_nether: {cooldown-time: 90}\n");
        assertNotNull(teleport("/rtp world", 200));
        assertNotNull(teleport("/rtp world_nether", 300), "the nether has its own cooldown");
        assertNull(teleport("/rtp world", 50));
        assertTrue(chatContains("You must wait 59 seconds") || chatContains("You must wait 60 seconds"));
        assertNull(teleport("/rtp world_nether", 50));
        assertTrue(chatContains("You must wait 89 seconds") || chatContains("You must wait 90 seconds"));
    }

    @Test
    void theLowestHeldCooldownPermissionReplacesTheWorldsTime() throws IOException {
        // rtp_other is removed below, so its 5 seconds never applies; only rtp_vip and rtp_mvp are
        // held.
        start(BASE + "cooldown-time: 600\ncooldown-permissions: {rtp_vip: 30, rtp_mvp: 10, rtp_other: 5}\n");
        run("perm +rtp_vip", "perm +rtp_mvp", "perm -rtp_other");
        Main main = (Main) server.getPluginManager().getPlugin("Simple_RTP");
        UUID id = player.getUniqueId();
        assertNotNull(teleport("/rtp world", 200));
        // With rtp_mvp held, its 10 seconds beats 30 and 600, so at most 10000 ms remain.
        long left = main.getCooldownRemaining(id, server.getWorld("world"));
        assertTrue(left > 9000 && left <= 10000, "10 s from rtp_mvp: " + left);
        // Dropping a permission changes the remaining time at once, so the limit is worked out on
        // each lookup, not fixed at teleport time.
        run("perm -rtp_mvp");
        left = main.getCooldownRemaining(id, server.getWorld("world"));
        assertTrue(left > 29000 && left <= 30000, "30 s from rtp_vip: " + left);
        run("perm -rtp_vip");
        // Adding 999 before dividing rounds milliseconds up to whole seconds, so 599,990 ms gives
        // 600.
        assertEquals(600, (main.getCooldownRemaining(id, server.getWorld("world")) + 999) / 1000, "the world's time");
    }
}
