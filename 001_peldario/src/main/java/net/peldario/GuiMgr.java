/*
 * Builds and drives a chest-style world picker for random teleport, configured from gui.yml in the
 * plugin's data folder. loadGui merges the file with the bundled copy and caches the enabled flag,
 * the title and the filler definitions. openRtpGui builds an inventory of world icons and fillers
 * from that cached state. onInventoryClick maps clicks in inventories owned by the private holder
 * type back to a configured world and starts the teleport. loadGui must run before the menu is
 * opened, because guiConfig stays null until then. Optional server APIs for component titles,
 * names, lore and head profiles are found by reflection, with legacy string fallbacks.
 */
package net.peldario;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.peldario.shaded.net.kyori.adventure.platform.bukkit.BukkitAudiences;
import net.peldario.shaded.net.kyori.adventure.text.Component;
import net.peldario.shaded.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class GuiMgr implements Listener {
    /**
     * These Method handles are resolved once, when the class loads; null means the running server
     * lacks the component-based signature, so the legacy string setters are used instead.
     */
    private static final Method CREATE_COMPONENT_INVENTORY = findCreateComponentInventory();
    private static final Method ITEM_META_DISPLAY_NAME = findItemMetaDisplayName();
    private static final Method ITEM_META_LORE = findItemMetaLore();
    /**
     * Worlds shipped in the bundled gui.yml; configured keys are lower-cased before being checked
     * against this set in cleanupBundledWorldDefaults.
     */
    private static final Set<String> BUNDLED_WORLD_NAMES = Set.of("world", "world_nether", "world_the_end");

    private final JavaPlugin plugin;
    private final MessageMgr messageMgr;
    private final ConfigMgr configMgr;
    private final BukkitAudiences adventure;
    /**
     * Replaced on every loadGui; it is null before the first load, which openRtpGui checks.
     */
    private FileConfiguration guiConfig;
    private boolean guiEnabled;
    private Component guiTitle;
    /**
     * Keyed by section name under gui.fillers; it is cleared and rebuilt on each load, so fillers
     * deleted from the file disappear after a reload.
     */
    private final Map<String, FillerConfig> fillers = new HashMap<>();

    public GuiMgr(JavaPlugin plugin, MessageMgr messageMgr, TeleportMgr teleportMgr, ConfigMgr configMgr, BukkitAudiences adventure) {
        this.plugin = plugin;
        this.messageMgr = messageMgr;
        this.configMgr = configMgr;
        this.adventure = adventure;
    }

    /**
     * One filler entry: the item material, the raw name text and the slots it may occupy.
     */
    private static class FillerConfig {
        private Material material;
        private String name;
        private List<Integer> slots;
    }

    /**
     * The click listener recognises this menu only by holder type, so every menu inventory must be
     * created through createGuiInventory with a fresh instance.
     */
    private static class GuiInventoryHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private static Method findCreateComponentInventory() {
        try {
            // Looks up the static createInventory overload that takes a component title; the catch
            // turns its absence into null.
            return Bukkit.class.getMethod("createInventory", InventoryHolder.class, int.class, Component.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static Method findItemMetaDisplayName() {
        try {
            return ItemMeta.class.getMethod("displayName", Component.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static Method findItemMetaLore() {
        try {
            return ItemMeta.class.getMethod("lore", List.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Copies the bundled gui.yml when the file is missing, loads it, and attaches the bundled copy
     * as defaults so getters fall back to it. Keys that are still missing are written into the
     * file, which is saved only when something changed; a failed save is logged, not thrown.
     */
    public void loadGui() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        File guiFile = new File(plugin.getDataFolder(), "gui.yml");
        if (!guiFile.exists()) {
            // Passing false never overwrites a file the user already has.
            plugin.saveResource("gui.yml", false);
        }

        guiConfig = YamlConfiguration.loadConfiguration(guiFile);

        InputStream defaultsStream = plugin.getResource("gui.yml");
        if (defaultsStream != null) {
            // An existing worlds section is left alone so bundled world entries are not re-added
            boolean protectWorlds = guiConfig.isConfigurationSection("gui.worlds");
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultsStream, StandardCharsets.UTF_8));
            guiConfig.setDefaults(defaults);
            // The |= keeps changed true if either the cleanup or the copy altered the config, so
            // one save covers both steps.
            boolean changed = cleanupBundledWorldDefaults(guiConfig);
            changed |= copyMissingDefaults(guiConfig, defaults, "", protectWorlds ? "gui.worlds" : null);
            if (changed) {
                try {
                    guiConfig.save(guiFile);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to save updated gui.yml defaults: " + e.getMessage());
                }
            }
        }

        guiEnabled = guiConfig.getBoolean("gui.enabled", true);
        // Parsed once per load; createGuiInventory reuses this component every time the menu
        // opens.
        guiTitle = component(guiConfig.getString("gui.title", "<green>Simple RTP"));

        // The map is cleared before the null check, so deleting the whole fillers section also
        // drops fillers loaded earlier.
        fillers.clear();
        ConfigurationSection fillersSection = guiConfig.getConfigurationSection("gui.fillers");
        if (fillersSection == null) {
            return;
        }

        for (String key : fillersSection.getKeys(false)) {
            ConfigurationSection fillerSection = fillersSection.getConfigurationSection(key);
            if (fillerSection == null) {
                continue;
            }

            try {
                FillerConfig filler = new FillerConfig();
                // Upper-casing lets lower-case names such as gray_stained_glass_pane work; an
                // unknown name throws IllegalArgumentException, which skips only that filler and
                // logs a warning.
                filler.material = Material.valueOf(fillerSection.getString("material", "GRAY_STAINED_GLASS_PANE").toUpperCase());
                filler.name = fillerSection.getString("name", "<reset>");
                // A missing slots key yields an empty list, so such a filler places nothing.
                filler.slots = fillerSection.getIntegerList("slots");
                fillers.put(key, filler);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Invalid filler material in gui.yml for " + key);
            }
        }
    }

    /**
     * A reload is a full load, so every cached value is replaced.
     */
    public void reloadGui() {
        loadGui();
    }

    /**
     * Removes shipped world entries that match no loaded world, but only once some other
     * configured world is both non-bundled and loaded. Example: keys world and lobby, with only
     * lobby loaded: world is removed and true is returned. With only bundled names present,
     * nothing is removed, so a fresh config keeps its samples.
     */
    private boolean cleanupBundledWorldDefaults(FileConfiguration config) {
        ConfigurationSection worlds = config.getConfigurationSection("gui.worlds");
        if (worlds == null) {
            return false;
        }

        boolean hasRealConfiguredWorld = worlds.getKeys(false).stream()
                .anyMatch(worldName -> !BUNDLED_WORLD_NAMES.contains(worldName.toLowerCase())
                        && Bukkit.getWorld(worldName) != null);
        if (!hasRealConfiguredWorld) {
            return false;
        }

        boolean changed = false;
        for (String worldName : BUNDLED_WORLD_NAMES) {
            if (worlds.contains(worldName) && Bukkit.getWorld(worldName) == null) {
                worlds.set(worldName, null);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Walks the defaults tree depth-first and copies each key the target lacks; where both sides
     * hold a section, it recurses, so nested missing keys are added and existing values stay
     * untouched. childPath is the full dotted path, built from "" at the top. Example: with
     * protectedPath gui.worlds, the paths gui.worlds and gui.worlds.world are skipped, but
     * gui.worldsExtra is not, thanks to the dot suffix. Returns true if a key was set at any
     * depth.
     */
    private boolean copyMissingDefaults(ConfigurationSection target, ConfigurationSection defaults, String path, String protectedPath) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            String childPath = path.isBlank() ? key : path + "." + key;
            if (protectedPath != null
                    && (childPath.equals(protectedPath) || childPath.startsWith(protectedPath + "."))) {
                continue;
            }
            // isSet ignores the defaults attached in loadGui, so a key present only in the bundled
            // file still counts as missing here.
            if (!target.isSet(key)) {
                // Copies the whole default value; when the key is a section, that includes the
                // entire subsection.
                target.set(key, defaults.get(key));
                changed = true;
                continue;
            }

            ConfigurationSection targetChild = target.getConfigurationSection(key);
            ConfigurationSection defaultChild = defaults.getConfigurationSection(key);
            if (targetChild != null && defaultChild != null) {
                changed |= copyMissingDefaults(targetChild, defaultChild, childPath, protectedPath);
            }
        }
        return changed;
    }

    /**
     * Builds a fresh inventory on each call. World icons are placed first, and fillers then go
     * only into slots that are still empty, so an icon always wins over a filler in the same slot.
     */
    public void openRtpGui(Player player) {
        if (!guiEnabled || guiConfig == null) {
            sendMessage(player, messageMgr.getPrefixedMessage("gui-disabled"));
            return;
        }

        // Rows are clamped to 1 through 6. Example: 8 becomes 6 rows of 54 slots, and 0 becomes 1
        // row of 9 slots.
        int rows = Math.max(1, Math.min(6, guiConfig.getInt("gui.rows", 3)));
        int size = rows * 9;
        Inventory inventory = createGuiInventory(size);

        ConfigurationSection worldsSection = guiConfig.getConfigurationSection("gui.worlds");
        if (worldsSection != null) {
            for (String worldName : worldsSection.getKeys(false)) {
                ConfigurationSection worldSection = worldsSection.getConfigurationSection(worldName);
                if (worldSection == null) {
                    continue;
                }

                World world = Bukkit.getWorld(worldName);
                // Worlds that are not loaded right now get no icon.
                if (world == null) {
                    continue;
                }

                int slot = worldSection.getInt("slot", -1);
                // A missing slot defaults to -1 and is skipped, as is any slot past the end of the
                // inventory.
                if (slot < 0 || slot >= size) {
                    continue;
                }

                Material material;
                try {
                    // An unknown material falls back to a grass block instead of dropping the
                    // icon.
                    material = Material.valueOf(worldSection.getString("material", "GRASS_BLOCK").toUpperCase());
                } catch (IllegalArgumentException ignored) {
                    material = Material.GRASS_BLOCK;
                }

                ItemStack item = new ItemStack(material);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    setDisplayName(meta, component(worldSection.getString("name", "<green>" + worldName)));

                    List<Component> lore = new ArrayList<>();
                    for (String line : worldSection.getStringList("lore")) {
                        lore.add(component(line));
                    }
                    setLore(meta, lore);

                    // The texture is applied only when the item is a player head and its meta
                    // really is a SkullMeta.
                    if (meta instanceof SkullMeta skullMeta && material == Material.PLAYER_HEAD) {
                        applyHeadTexture(skullMeta, worldSection.getString("texture", ""));
                    }

                    // getItemMeta hands back a copy, so the edits take effect only when the meta
                    // is set back on the item.
                    item.setItemMeta(meta);
                }

                inventory.setItem(slot, item);
            }
        }

        for (FillerConfig filler : fillers.values()) {
            ItemStack item = new ItemStack(filler.material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // A name with no visible text becomes a single space, giving filler items a
                // blank-looking name.
                setDisplayName(meta, isBlankName(filler.name) ? Component.text(" ") : component(filler.name));
                item.setItemMeta(meta);
            }

            // Fillers come out of a HashMap, whose order is unspecified; where two fillers list
            // the same slot, whichever reaches it first keeps it.
            for (Integer slot : filler.slots) {
                if (slot >= 0 && slot < size && inventory.getItem(slot) == null) {
                    // Each slot gets its own clone rather than a shared stack.
                    inventory.setItem(slot, item.clone());
                }
            }
        }

        player.openInventory(inventory);
    }

    /**
     * Treats null, or a bare reset code in any of three notations, as blank, comparing after a
     * trim and ignoring case. Example: " <RESET> " is blank, while "<reset>x" is not.
     */
    private boolean isBlankName(String name) {
        if (name == null) {
            return true;
        }

        String trimmed = name.trim();
        return trimmed.equalsIgnoreCase("&r")
                || trimmed.equalsIgnoreCase("§r")
                || trimmed.equalsIgnoreCase("<reset>");
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getView() == null) {
            return;
        }

        // Only inventories made by createGuiInventory carry this holder, so clicks in other
        // inventories pass through untouched.
        if (!(event.getInventory().getHolder() instanceof GuiInventoryHolder)) {
            return;
        }

        // The click is cancelled before any other check, so items in this GUI cannot be taken or
        // moved even by non-player clickers, also after a reload disabled the GUI.
        event.setCancelled(true);

        if (!guiEnabled) {
            return;
        }

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ConfigurationSection worldsSection = guiConfig.getConfigurationSection("gui.worlds");
        if (worldsSection == null) {
            return;
        }

        for (String worldName : worldsSection.getKeys(false)) {
            ConfigurationSection worldSection = worldsSection.getConfigurationSection(worldName);
            if (worldSection == null) {
                continue;
            }

            // The raw slot is compared with the configured slot. If two worlds share a slot, the
            // first key in iteration order handles the click. A raw slot past the GUI's size lies
            // in the player's own inventory, where no icon was placed.
            if (worldSection.getInt("slot", -1) != event.getRawSlot() || event.getRawSlot() >= event.getInventory().getSize()) {
                continue;
            }

            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                // Reports the missing world and returns without checking later entries; the menu
                // stays open.
                sendMessage(player, messageMgr.getPrefixedMessage("world-not-found", "world", worldName));
                return;
            }

            // Permission is checked per world at click time, not when the menu is built, so every
            // player sees every icon.
            if (!PermHelper.hasWorldRtpPermission(player, worldName)) {
                player.closeInventory();
                sendMessage(player, messageMgr.getPrefixedMessage("world-no-permission", "world", worldName));
                return;
            }

            player.closeInventory();
            ((Main) plugin).tryStartTeleport(player, world, null, null);
            return;
        }
    }

    public boolean isGuiEnabled() {
        return guiEnabled;
    }

    /**
     * Read from ConfigMgr rather than from gui.yml, so reloadGui does not affect it.
     */
    public boolean isRtpguiCommandEnabled() {
        return configMgr.isRtpguiCommandEnabled();
    }

    public boolean shouldOpenOnRtp() {
        return configMgr.isOpenOnRtp();
    }

    /**
     * Parsing goes through MessageMgr, so gui.yml text uses the same formatting syntax as the
     * plugin's messages.
     */
    private Component component(String raw) {
        return messageMgr.parse(raw);
    }

    private String legacy(String raw) {
        return messageMgr.getLegacyText(raw);
    }

    // Prefers the component-title API when the server provides it, otherwise falls back to a legacy title
    private Inventory createGuiInventory(int size) {
        GuiInventoryHolder holder = new GuiInventoryHolder();
        if (CREATE_COMPONENT_INVENTORY != null) {
            try {
                // The method is static, so the receiver is null; any failure here falls through to
                // the legacy title.
                return (Inventory) CREATE_COMPONENT_INVENTORY.invoke(null, holder, size, guiTitle);
            } catch (Exception ignored) {
            }
        }
        // The legacy path converts the raw title string again through MessageMgr rather than
        // serializing guiTitle.
        return Bukkit.createInventory(holder, size, legacy(guiConfig.getString("gui.title", "<green>Simple RTP")));
    }

    private void setDisplayName(ItemMeta meta, Component name) {
        if (ITEM_META_DISPLAY_NAME != null) {
            try {
                ITEM_META_DISPLAY_NAME.invoke(meta, name);
                return;
            } catch (Exception ignored) {
            }
        }
        // Fallback: the component is serialized to section-sign legacy text, then passed through
        // getLegacyText before the string setter is called.
        meta.setDisplayName(messageMgr.getLegacyText(legacy(name)));
    }

    private void setLore(ItemMeta meta, List<Component> lore) {
        if (ITEM_META_LORE != null) {
            try {
                ITEM_META_LORE.invoke(meta, lore);
                return;
            } catch (Exception ignored) {
            }
        }

        List<String> legacyLore = new ArrayList<>();
        for (Component line : lore) {
            legacyLore.add(messageMgr.getLegacyText(legacy(line)));
        }
        meta.setLore(legacyLore);
    }

    /**
     * Tries the Bukkit player-profile API first. An exception or a false result falls through to
     * the authlib route, and a failure there is only logged, so a bad texture leaves a plain head.
     */
    private void applyHeadTexture(SkullMeta meta, String texture) {
        if (texture == null || texture.isBlank()) {
            return;
        }

        try {
            if (applyBukkitProfileTexture(meta, texture)) {
                return;
            }
        } catch (Exception ignored) {
        }

        try {
            applyGameProfileTexture(meta, texture);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to apply GUI head texture: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Returns false when no URL can be read from the texture, or when no setOwnerProfile accepts
     * the profile's runtime class; either result sends the caller to the authlib route. Each call
     * creates a new random UUID under a fixed name.
     */
    private boolean applyBukkitProfileTexture(SkullMeta meta, String texture) throws Exception {
        String textureUrl = readTextureUrl(texture);
        if (textureUrl == null || textureUrl.isBlank()) {
            return false;
        }

        Method createProfile = Bukkit.class.getMethod("createProfile", UUID.class, String.class);
        Object profile = createProfile.invoke(null, UUID.randomUUID(), "SimpleRTP");
        Object textures = profile.getClass().getMethod("getTextures").invoke(profile);
        // A malformed URL throws here, and applyHeadTexture catches it.
        textures.getClass().getMethod("setSkin", URL.class).invoke(textures, new URL(textureUrl));
        // Writes the edited textures back onto the profile; if no matching setTextures exists,
        // nothing happens.
        applyProfileTextures(profile, textures);

        // Parameters are matched by assignability, because the profile's runtime class is an
        // implementation type rather than the declared interface.
        for (Method method : meta.getClass().getMethods()) {
            if (!method.getName().equals("setOwnerProfile") || method.getParameterCount() != 1) {
                continue;
            }
            if (method.getParameterTypes()[0].isAssignableFrom(profile.getClass())) {
                method.invoke(meta, profile);
                return true;
            }
        }

        return false;
    }

    private void applyProfileTextures(Object profile, Object textures) throws Exception {
        for (Method method : profile.getClass().getMethods()) {
            if (!method.getName().equals("setTextures") || method.getParameterCount() != 1) {
                continue;
            }
            if (method.getParameterTypes()[0].isAssignableFrom(textures.getClass())) {
                method.invoke(profile, textures);
                return;
            }
        }
    }

    /**
     * Builds an authlib profile that carries the raw base64 value as its textures property. It
     * installs the profile through a setProfile method declared on the meta's exact class or, when
     * none matches, by writing a field named profile directly. getDeclaredField throws if that
     * field is absent, and applyHeadTexture logs the failure.
     */
    private void applyGameProfileTexture(SkullMeta meta, String texture) throws Exception {
        Class<?> profileClass = Class.forName("com.mojang.authlib.GameProfile");
        Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
        Object profile = profileClass.getConstructor(UUID.class, String.class).newInstance(UUID.randomUUID(), "SimpleRTP");
        Object property = propertyClass.getConstructor(String.class, String.class).newInstance("textures", texture);
        Object properties = profileClass.getMethod("getProperties").invoke(profile);
        properties.getClass().getMethod("put", Object.class, Object.class).invoke(properties, "textures", property);

        for (Method method : meta.getClass().getDeclaredMethods()) {
            if (!method.getName().equals("setProfile") || method.getParameterCount() != 1) {
                continue;
            }
            if (method.getParameterTypes()[0].isAssignableFrom(profileClass)) {
                method.setAccessible(true);
                method.invoke(meta, profile);
                return;
            }
        }

        Field profileField = meta.getClass().getDeclaredField("profile");
        profileField.setAccessible(true);
        profileField.set(meta, profile);
    }

    // Extracts the skin URL from a base64-encoded texture property value
    private String readTextureUrl(String texture) {
        try {
            String decoded = new String(Base64.getDecoder().decode(texture), StandardCharsets.UTF_8);
            String marker = "\"url\":\"";
            int start = decoded.indexOf(marker);
            if (start < 0) {
                return null;
            }

            start += marker.length();
            int end = decoded.indexOf('"', start);
            if (end <= start) {
                return null;
            }
            return decoded.substring(start, end);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Serializes with the section sign as the colour prefix; only the legacy fallback setters use
     * this overload.
     */
    private String legacy(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    /**
     * Components are delivered through the adventure platform audience for this player.
     */
    private void sendMessage(Player player, Component component) {
        adventure.player(player).sendMessage(component);
    }
}
