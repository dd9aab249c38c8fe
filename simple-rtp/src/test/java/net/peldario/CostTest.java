/*
 * Tests the overworld's cost of 50 when the Vault economy option is on. The charge is taken only
 * once the teleport is done. A balance below the cost refuses the request before any countdown
 * starts. Without Vault the teleport goes ahead and no cost is asked for.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CostTest extends PluginTestBase {
    static final String PRICED = RandomTeleportTest.FAST + "worlds:\n  world: {cost: 50}\n";

    @Test
    void theCostIsChargedAfterTheTeleport() throws IOException {
        start(PRICED, "vault");
        run("money 120");
        run("/rtp world");
        assertEquals(120, server.vault().ledger().getBalance(player), 1e-9, "nothing charged before the teleport");
        assertNotNull(awaitTeleport(0, 200));
        // 120 less the cost of 50 leaves 70.
        assertEquals(70, server.vault().ledger().getBalance(player), 1e-9);
    }

    @Test
    void aPlayerWhoCannotPayGetsNoCountdown() throws IOException {
        start(PRICED, "vault");
        run("money 10");
        assertNull(teleport("/rtp world", 100));
        assertTrue(chatContains("You cannot pay for this teleport."));
        assertTrue(player.bossBarEvents().isEmpty() && !chatContains("Teleporting in"));
        assertEquals(10, server.vault().ledger().getBalance(player), 1e-9);
    }

    @Test
    void withoutAnEconomyNothingIsCharged() throws IOException {
        start(PRICED);
        assertNotNull(teleport("/rtp world", 200), "no Vault: the cost is not asked for");
    }
}
