/*
 * Edits the saved config.yml and messages.yml after startup, then runs /rtpreload. The reload is
 * first refused to a non-op and then accepted once the player is made op. One teleport then checks
 * four edits took effect: the new countdown length, message text, radius and blacklisted ground.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class ReloadTest extends PluginTestBase {

    @Test
    void rtpreloadAppliesEditedFiles() throws IOException {
        start(RandomTeleportTest.FAST + "radius: 5000\n");
        Path config = dataFolder().resolve("config.yml");
        // These are plain string replacements on the saved file. A replacement whose text is not
        // in the file changes nothing, so only the assertions below show that each edit landed.
        Files.writeString(config, Files.readString(config).replace("countdown-time: 1", "countdown-time: 3")
                .replace("radius: 1000", "radius: 20").replace("blacklisted-blocks:", "blacklisted-blocks:\n- GRASS_BLOCK"));
        Path messages = dataFolder().resolve("messages.yml");
        Files.writeString(messages, Files.readString(messages).replace("Teleporting in %seconds%", "Off in %seconds%"));

        // The reload is refused before the player has op.
        assertTrue(contains(run("/rtpreload"), "You do not have permission to execute this command."));
        run("op");
        assertTrue(contains(run("/rtpreload"), "Configuration reloaded."));
        Location target = teleport("/rtp world", 300);
        assertTrue(chatContains("Off in 3 seconds"));
        assertNotNull(target);
        // 21 is the edited radius of 20 plus one block of slack.
        assertNearSpawn(target, 21);
        // The block under the landing spot must not be GRASS_BLOCK, the entry added to the
        // blacklist before the reload.
        assertTrue(target.getWorld().getBlockAt(target.getBlockX(), target.getBlockY() - 1, target.getBlockZ()).getType() != org.bukkit.Material.GRASS_BLOCK,
                "new blacklist");
    }
}
