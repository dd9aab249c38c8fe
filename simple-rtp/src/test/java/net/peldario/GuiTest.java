/*
 * Tests the teleport menu. /rtp opens it with the bundled layout. A click on a world's button is
 * cancelled, closes the menu and teleports to that world, after which the button shows the
 * cooldown. A custom gui.yml checks row clamping, a textured player head, mixed colour syntax,
 * fillers and an auto-added nether button. The last test checks that /rtpgui depends on its config
 * switch.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class GuiTest extends PluginTestBase {
    static final String SKIN = "http://textures.minecraft.net/texture/abc123";
    /**
     * The texture is the Base64 of a JSON object naming SKIN as the skin url, and the expected
     * menu line shows SKIN again after skin=. Filler slot 4 collides with the world button, and
     * the test expects the button to win.
     */
    static final String GUI = "gui:\n  rows: 9\n  worlds:\n    world:\n      slot: 4\n      material: PLAYER_HEAD\n"
            + "      name: '<green>Home &lworld'\n      lore: ['&7first line']\n      texture: '"
            + Base64.getEncoder().encodeToString(("{\"textures\":{\"SKIN\":{\"url\":\"" + SKIN + "\"}}}").getBytes(StandardCharsets.UTF_8))
            + "'\n  fillers:\n    glass: {material: BLACK_STAINED_GLASS_PANE, name: '&r', slots: [3, 4, 53]}\n";

    @Test
    void rtpOpensTheMenuAndAClickTeleportsToThatWorld() throws IOException {
        start(null);
        List<String> menu = run("/rtp");
        assertTrue(contains(menu, "[inventory] Random Teleport (27 slots)"), menu.toString());
        // Colours appear as section-sign codes. The extra lore line after the configured one shows
        // the ready state.
        assertTrue(menu.stream().anyMatch(l -> l.matches("  slot 11: GRASS_BLOCK \"§aOverworld\" lore=\\[§7A random spot in the overworld\\., §aReady, click to teleport]")), menu.toString());
        assertTrue(menu.stream().anyMatch(l -> l.startsWith("  slot 0: GRAY_STAINED_GLASS_PANE \" \"")), "filler");
        List<String> click = run("click 11");
        assertTrue(click.contains("[click] slot 11 cancelled=true"));
        assertTrue(click.contains("[inventory] closed"));
        Location target = awaitTeleport(0, 300);
        assertNotNull(target);
        assertEquals("world", target.getWorld().getName());
        List<String> again = run("/rtp");
        // After the teleport the same button shows the remaining 300-second cooldown.
        assertTrue(again.stream().anyMatch(l -> l.startsWith("  slot 11:") && l.contains("§cCooldown: 300s")), again.toString());
    }

    @Test
    void configuredButtonsAutoAddedWorldsFillersAndHeadTexture() throws IOException {
        start(Map.of("config.yml", "allow-nether: true\n", "gui.yml", GUI), List.of());
        List<String> menu = run("/rtp");
        // rows: 9 is clamped to six rows, giving 54 slots.
        assertTrue(contains(menu, "[inventory] Random Teleport (54 slots)"), "rows clamped to 6: " + menu);
        // The name mixes a tag and ampersand codes, and both come out as section-sign codes.
        assertTrue(menu.contains("  slot 4: PLAYER_HEAD \"§aHome §lworld\" lore=[§7first line, §aReady, click to teleport] skin=" + SKIN), menu.toString());
        // The nether button is added because allow-nether is true, and it is titled with the
        // world's name.
        assertTrue(menu.stream().anyMatch(l -> l.startsWith("  slot 0: NETHERRACK \"world_nether\"")), "auto-added nether: " + menu);
        assertTrue(menu.stream().noneMatch(l -> l.contains("world_the_end")), "allow-end is off");
        // The filler name &r comes out as a single space.
        assertTrue(menu.contains("  slot 53: BLACK_STAINED_GLASS_PANE \" \""), "a filler with a blank name");
        assertTrue(menu.stream().noneMatch(l -> l.startsWith("  slot 10:")), "fillers only in their slots");
        assertTrue(run("click 3").contains("[click] slot 3 cancelled=true"), "a filler click");
        // Slot 70 lies past the 54 menu slots, in the player's own inventory, and that click is
        // cancelled too.
        assertTrue(run("click 70").contains("[click] slot 70 cancelled=true"), "a click in the player's own inventory");
        // None of these clicks may start a teleport.
        assertNull(awaitTeleport(0, 100));
    }

    @Test
    void rtpguiNeedsItsSwitch() throws IOException {
        start("rtpgui-command-enabled: false\n");
        // With the switch off, /rtpgui answers as if the permission were missing.
        assertTrue(contains(run("/rtpgui"), "You do not have permission to execute this command."));
        server.shutdown();
        start("rtpgui-command-enabled: true\n");
        assertTrue(contains(run("/rtpgui"), "[inventory] Random Teleport"));
    }
}
