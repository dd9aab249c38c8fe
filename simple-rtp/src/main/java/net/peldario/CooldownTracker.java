/*
 * Keeps each player's last use time both overall and per world, so remaining can answer a shared
 * or a per-world cooldown from the same records; clear drops both.
 */
package net.peldario;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class CooldownTracker {
    private final Map<UUID, Long> shared = new HashMap<>();
    private final Map<UUID, Map<UUID, Long>> byWorld = new HashMap<>();

    void record(UUID player, UUID world, long now) {
        shared.put(player, now);
        if (world != null) {
            byWorld.computeIfAbsent(player, ignored -> new HashMap<>()).put(world, now);
        }
    }

    long remaining(UUID player, UUID world, boolean perWorld, long seconds, long now) {
        Long lastUse = perWorld && world != null
                ? byWorld.getOrDefault(player, Map.of()).get(world)
                : shared.get(player);
        if (lastUse == null) {
            return 0L;
        }
        // Seconds are capped at Integer.MAX_VALUE so the millisecond product cannot overflow; e.g.
        // 300 s, last used 60000 ms ago, leaves 240000 ms.
        long duration = Math.min(Math.max(0L, seconds), Integer.MAX_VALUE) * 1000L;
        return Math.max(0L, duration - Math.max(0L, now - lastUse));
    }

    void clear() {
        shared.clear();
        byWorld.clear();
    }
}
