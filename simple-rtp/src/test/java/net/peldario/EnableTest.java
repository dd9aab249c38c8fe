/*
 * Tests what enabling and disabling the plugin does. Enabling writes the three config files and
 * the bStats config and registers the tab completer. A shutdown mid-countdown removes the boss bar
 * and no teleport follows. Legacy keys are moved to their new places while missing defaults are
 * merged in. Bundled world entries are dropped when a different configured world is loaded.
 * Unknown sound, particle and block names are logged, and fallbacks are used.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class EnableTest extends PluginTestBase {

    @Test
    void enableWritesTheFilesAndDisableStopsTheCountdown() throws IOException {
        start(null);
        for (String name : List.of("config.yml", "messages.yml", "gui.yml")) {
            assertTrue(Files.exists(dataFolder().resolve(name)), name);
        }
        // The bStats config lies under the plugins folder, outside the plugin's own data folder.
        assertTrue(Files.exists(root.resolve("plugins/bStats/config.yml")));
        assertFalse(run("tab /rtp ").isEmpty(), "tab completer registered");

        run("/rtp world");
        server.tick(10);
        assertEquals(1, player.bossBars().size());
        // Shutdown disables the plugin during the countdown, so the bar must go and no teleport
        // may follow.
        server.shutdown();
        assertTrue(player.bossBars().isEmpty());
        assertTrue(player.bossBarEvents().contains("removed"));
        assertTrue(player.teleports().isEmpty());
    }

    @Test
    void legacyKeysAreMigratedAndMissingDefaultsMerged() throws IOException {
        // The legacy config has a top-level radius. Migration must copy it into
        // worlds.world.radius while the top-level key is kept.
        start(Map.of(
                "config.yml", "world: world\nradius: 700\nmessage-prefix: '&6[Old]'\ncountdown-display:\n  subtitle: '&eold subtitle'\n",
                "messages.yml", "prefix: ''\ncountdown-subtitle: '&bmine'\n"), List.of());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
        assertEquals(700, config.getInt("worlds.world.radius"));
        assertEquals(700, config.getInt("radius"), "user value kept");
        // safe-location-attempts and countdown-display.bossbar-enabled were missing from the
        // written file, so their values come from the bundled defaults.
        assertEquals(50, config.getInt("safe-location-attempts"), "missing key merged");
        assertTrue(config.getBoolean("countdown-display.bossbar-enabled"), "missing nested key merged");
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(dataFolder().resolve("messages.yml").toFile());
        // The blank prefix in messages.yml is filled from the legacy message-prefix in config.yml.
        // The non-blank countdown-subtitle stays and wins over the legacy
        // countdown-display.subtitle.
        assertEquals("&6[Old]", messages.getString("prefix"), "blank message filled from the legacy key");
        assertEquals("&bmine", messages.getString("countdown-subtitle"), "an existing message wins");
    }

    @Test
    void bundledWorldsAreDroppedWhenAnotherConfiguredWorldIsLoaded() throws IOException {
        String worlds = "worlds:\n  survival: {radius: 300}\n  world_nether: {}\n  world_the_end: {}\n";
        // Only a NORMAL world named survival is loaded. gui.yml gets the same worlds, indented one
        // level deeper under gui.
        start(Map.of("config.yml", worlds, "gui.yml", "gui:\n  " + worlds.replace("\n  ", "\n    ")),
                List.of("survival:NORMAL"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
        assertEquals(300, config.getInt("worlds.survival.radius"));
        assertNull(config.get("worlds.world_nether"));
        assertNull(config.get("worlds.world_the_end"));
        // The bundled world entry is not merged back, even though missing defaults are merged
        // elsewhere.
        assertNull(config.get("worlds.world"), "bundled worlds are not merged back");
        YamlConfiguration gui = YamlConfiguration.loadConfiguration(dataFolder().resolve("gui.yml").toFile());
        assertTrue(gui.isConfigurationSection("gui.worlds.survival"));
        assertNull(gui.get("gui.worlds.world_nether"));
    }

    @Test
    void unknownSoundParticleAndBlockAreLoggedAndSkipped() throws IOException {
        // A countdown of one second keeps the wait short enough for the fallback sound and
        // particle to appear within the test.
        start("open-on-rtp: false\ncountdown-time: 1\nteleport-sound: {sound-type: NO_SUCH_SOUND}\n"
                + "particles: {countdown: {enabled: true, type: NO_SUCH_PARTICLE}}\nblacklisted-blocks: [NO_SUCH_BLOCK, SAND]\n");
        List<String> log = server.output();
        assertTrue(log.stream().anyMatch(l -> l.contains("Invalid sound type in config.yml: NO_SUCH_SOUND")));
        assertTrue(log.stream().anyMatch(l -> l.contains("Invalid particle type in config.yml: NO_SUCH_PARTICLE")));
        assertTrue(log.stream().anyMatch(l -> l.contains("Invalid blacklisted block in config.yml: NO_SUCH_BLOCK")));
        teleport("/rtp world", 200);
        server.tick(3);
        // The bad sound falls back to ENTITY_ENDERMAN_TELEPORT, and the bad particle below to
        // PORTAL.
        assertTrue(player.sounds().stream().anyMatch(s -> s.startsWith("ENTITY_ENDERMAN_TELEPORT")), "fallback sound");
        assertTrue(player.particles().stream().anyMatch(p -> p.startsWith("PORTAL")), "fallback particle");
    }
}
