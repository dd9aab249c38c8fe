/*
 * Loads chat messages from messages.yml in the plugin's data folder and turns them into colored
 * strings or Adventure Components. loadMessages must run first, and until it does getMessage
 * returns the key itself as the text. getMessage looks up a key, fills %name% placeholders and
 * translates '&' codes to '§'. getPrefixedMessage and getMessageComponent then pass that text to
 * parse, which rewrites legacy codes as MiniMessage tags before deserializing.
 */
package net.peldario;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.peldario.shaded.net.kyori.adventure.text.Component;
import net.peldario.shaded.net.kyori.adventure.text.format.NamedTextColor;
import net.peldario.shaded.net.kyori.adventure.text.format.TextDecoration;
import net.peldario.shaded.net.kyori.adventure.text.minimessage.MiniMessage;
import net.peldario.shaded.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.peldario.shaded.net.kyori.adventure.text.serializer.legacy.LegacyFormat;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class MessageMgr {
    /**
     * Matches '&' or '§' followed by a digit, a-f, k-o or r, in either case; group 1 holds the
     * code character.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("[&§]([0-9a-fk-or])", Pattern.CASE_INSENSITIVE);

    private final JavaPlugin plugin;
    /**
     * Null until loadMessages runs, which is why getMessage and getPrefix check it first.
     */
    private FileConfiguration messagesConfig;

    public MessageMgr(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadMessages() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        
        // An existing file is left untouched. If copying the bundled resource throws, a built-in
        // default set is written instead.
        if (!messagesFile.exists()) {
            try {
                plugin.saveResource("messages.yml", false);
                plugin.getLogger().info("Created messages.yml");
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to save messages.yml: " + e.getMessage());
                plugin.getLogger().severe("Creating default messages.yml manually...");
                
                try {
                    messagesFile.createNewFile();

                    YamlConfiguration defaultConfig = new YamlConfiguration();
                    defaultConfig.set("prefix", "&7[&aRTP&7]");
                    defaultConfig.set("reload-success", "&aConfiguration reloaded.");
                    defaultConfig.set("no-permission", "&cYou do not have permission to execute this command.");
                    defaultConfig.set("player-only", "&cOnly players can use this command.");
                    defaultConfig.set("world-not-found", "&cWorld '%world%' does not exist.");
                    defaultConfig.set("world-no-permission", "&cYou do not have permission to teleport to world '%world%'.");
                    defaultConfig.set("biome-usage", "&cUsage: /rtp biome <biome name>");
                    defaultConfig.set("biome-invalid", "&cUnknown biome '%biome%'. Use tab complete for valid names.");
                    defaultConfig.set("biome-disabled", "&cBiome RTP is disabled on this server.");
                    defaultConfig.set("biome-no-permission", "&cYou do not have permission to RTP to a specific biome.");
                    defaultConfig.set("cooldown", "&cYou must wait %time% seconds before using this command again.");
                    defaultConfig.set("teleport-start", "&aTeleporting in %seconds% seconds...");
                    defaultConfig.set("teleport-failed", "&cFailed to find a safe location. Please try again.");
                    defaultConfig.set("teleport-success", "&aYou have been teleported randomly!");
                    defaultConfig.set("teleport-title", "&aTeleported Randomly");
                    defaultConfig.set("teleport-subtitle", "&7Coordinates: X=%x%, Z=%z%");
                    defaultConfig.set("teleport-cancelled-move", "&cTeleportation cancelled because you moved...");
                    defaultConfig.set("gui-disabled", "&cGUI is disabled in the configuration.");
                    defaultConfig.set("gui-open-no-permission", "&cYou do not have permission to open the RTP GUI.");
                    
                    defaultConfig.save(messagesFile);
                    plugin.getLogger().info("Successfully created default messages.yml");
                } catch (Exception ex) {
                    plugin.getLogger().severe("Failed to create default messages.yml: " + ex.getMessage());
                }
            }
        }

        // Replaces any earlier configuration, so reloadMessages picks up edits made to the file.
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public void reloadMessages() {
        loadMessages();
    }

    public String getMessage(String key, String... placeholders) {
        String raw = key;
        if (messagesConfig != null) {
            // A missing key gives the key as text, e.g. getMessage("foo") with no such entry
            // returns "foo".
            raw = messagesConfig.getString(key, key);
        }
        if (raw == null) {
            raw = key;
        }

        // Placeholders arrive as name/value pairs, and a trailing name with no value is ignored.
        // For example, getMessage("cooldown", "time", "5") turns "%time%" into "5". Values are
        // inserted before color runs, so '&' codes inside values are translated too.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String placeholder = "%" + placeholders[i] + "%";
            String value = placeholders[i + 1];
            raw = raw.replace(placeholder, value);
        }

        return color(raw);
    }

    public String getPrefix() {
        if (messagesConfig != null) {
            String prefix = messagesConfig.getString("prefix", "");
            // A missing or empty prefix yields "".
            if (prefix != null && !prefix.isEmpty()) {
                return color(prefix);
            }
        }
        return ""; // Return empty if not set
    }

    /**
     * The message with the prefix in front, separated by one space, as a Component.
     */
    public Component getPrefixedMessage(String key, String... placeholders) {
        // getMessage has already turned '&' into '§', and parse reads those codes as well.
        return parse(getPrefix() + " " + getMessage(key, placeholders));
    }

    public Component getMessageComponent(String key, String... placeholders) {
        return parse(getMessage(key, placeholders));
    }

    /**
     * Reads MiniMessage tags and '&' or '§' codes, which may be mixed. Each code becomes the
     * matching tag, and a color code also resets the formatting before it, as legacy text does.
     */
    public Component parse(String raw) {
        if (raw == null) {
            return Component.empty();
        }
        // Each code is swapped in place through appendReplacement and appendTail, and the text
        // between codes is kept. For example, "&aHi &lthere" becomes "<reset><green>Hi
        // <bold>there". The tags contain no '$' or '\', so they are inserted literally.
        Matcher matcher = LEGACY_CODE.matcher(raw);
        StringBuilder tagged = new StringBuilder();
        while (matcher.find()) {
            // Lowercased so that an upper-case code such as '&A' maps the same way as '&a'.
            LegacyFormat format = LegacyComponentSerializer.parseChar(Character.toLowerCase(matcher.group(1).charAt(0)));
            String tag;
            if (format.reset()) {
                tag = "<reset>";
            } else if (format.color() != null) {
                // Color codes 0-9 and a-f give named colors, whose MiniMessage tag name comes from
                // NamedTextColor.NAMES.
                tag = "<reset><" + NamedTextColor.NAMES.key((NamedTextColor) format.color()) + ">";
            } else {
                tag = "<" + TextDecoration.NAMES.key(format.decoration()) + ">";
            }
            matcher.appendReplacement(tagged, tag);
        }
        matcher.appendTail(tagged);
        // MiniMessage tags that were already in the text are parsed together with the generated
        // ones.
        return MiniMessage.miniMessage().deserialize(tagged.toString());
    }

    /**
     * The same text as parse gives, as a '§'-coded string.
     */
    public String getLegacyText(String raw) {
        // Round-trips through parse, so MiniMessage tags in the input also come out as '§' codes
        // where the legacy format can express them.
        return LegacyComponentSerializer.legacySection().serialize(parse(raw));
    }

    /**
     * Only '&' followed by a valid code character is translated, and any other '&' stays as
     * written.
     */
    private String color(String input) {
        if (input == null) {
            return "";
        }
        return ChatColor.translateAlternateColorCodes('&', input);
    }
}
