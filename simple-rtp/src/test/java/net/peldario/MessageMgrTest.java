/*
 * Tests MessageMgr parsing and lookup. parse and getLegacyText accept tags, ampersand codes of
 * either case and section-sign codes side by side, and leave a lone & alone; parsing works with a
 * null plugin. Loaded messages fill placeholders from name-value pairs, take the configured
 * prefix, and give back the key itself when the message is missing.
 */
package net.peldario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Map;
import java.util.List;

import net.peldario.shaded.net.kyori.adventure.text.format.NamedTextColor;
import net.peldario.shaded.net.kyori.adventure.text.Component;
import net.peldario.shaded.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class MessageMgrTest extends PluginTestBase {

    /**
     * Serialises to section-sign codes so the expected strings can be compared directly.
     */
    static String legacy(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    @Test
    void parseReadsTagsAndBothCodeStyles() {
        MessageMgr messages = new MessageMgr(null);
        assertEquals(NamedTextColor.RED, messages.parse("<red>Hi").color());
        assertEquals("§cHi §aand §lbold", messages.getLegacyText("<red>Hi &aand &lbold"));
        assertEquals("§6gold §7gray", messages.getLegacyText("§6gold §7gray"));
        // The upper-case &C is read as red, and the output shows no bold carried past it.
        assertEquals("§lbold §ccolour resets it", messages.getLegacyText("&lbold &Ccolour resets it"));
        assertEquals("a & b", messages.getLegacyText("a & b"));
    }

    @Test
    void messagesFillPlaceholdersAndTakeThePrefix() throws IOException {
        start(Map.of("messages.yml", "prefix: '<gold>[R]'\ncooldown: '&cWait %time%s in %world%'\n"), List.of());
        MessageMgr messages = new MessageMgr((JavaPlugin) server.getPluginManager().getPlugin("Simple_RTP"));
        messages.loadMessages();
        // The world placeholder is given without a value, so %world% stays in the text while
        // %time% becomes 5.
        assertEquals("§cWait 5s in %world%", legacy(messages.getMessageComponent("cooldown", "time", "5", "world")));
        assertEquals("§6[R] §cWait 5s in nether", legacy(messages.getPrefixedMessage("cooldown", "time", "5", "world", "nether")));
        assertEquals("missing-key", legacy(messages.getMessageComponent("missing-key")));
    }
}
