/*
 * Exercises CooldownTracker with explicit millisecond clocks. A use recorded at 1,000 and read at
 * 61,000 with a 300-second time leaves 300,000 − 60,000 = 240,000 ms. Shared mode applies that to
 * every world, per-world mode only to the recorded one. A 30-second time has already expired. A
 * clock earlier than the record counts as no elapsed time, and clear forgets every record.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class CooldownTrackerTest {
    final UUID player = UUID.randomUUID();
    final UUID world = UUID.randomUUID();
    final UUID otherWorld = UUID.randomUUID();

    @Test
    void remainingIsSharedOrPerWorld() {
        CooldownTracker tracker = new CooldownTracker();
        tracker.record(player, world, 1_000L);
        assertEquals(240_000L, tracker.remaining(player, world, false, 300, 61_000L));
        assertEquals(240_000L, tracker.remaining(player, otherWorld, false, 300, 61_000L), "shared");
        assertEquals(240_000L, tracker.remaining(player, world, true, 300, 61_000L));
        assertEquals(0L, tracker.remaining(player, otherWorld, true, 300, 61_000L), "per world");
        assertEquals(0L, tracker.remaining(player, world, false, 30, 61_000L), "expired");
        assertEquals(300_000L, tracker.remaining(player, world, false, 300, 0L), "a clock that went back counts as no time");
        tracker.clear();
        assertEquals(0L, tracker.remaining(player, world, false, 300, 61_000L));
    }
}
