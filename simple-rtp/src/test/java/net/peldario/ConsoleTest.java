/*
 * Runs commands from the console, whose output lines carry a [console] prefix. rtp is refused
 * because only players may use it, and nothing teleports, while rtpreload reports the
 * configuration as reloaded.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConsoleTest extends PluginTestBase {

    @Test
    void consoleRtpIsPlayerOnlyAndConsoleReloadWorks() throws IOException {
        start(null);
        List<String> rtp = run("console rtp");
        assertTrue(rtp.stream().anyMatch(l -> l.startsWith("[console]") && l.contains("Only players can use this command.")), rtp.toString());
        assertTrue(player.teleports().isEmpty());
        List<String> reload = run("console rtpreload");
        assertTrue(reload.stream().anyMatch(l -> l.startsWith("[console]") && l.contains("Configuration reloaded.")), reload.toString());
    }
}
