/*
 * Builds and serves a chest menu for choosing a random-teleport destination world. loadGui reads
 * gui.yml from the data folder, copies in keys missing from the bundled copy, and caches the
 * enabled flag, title and filler groups. openRtpGui builds a fresh inventory per player from that
 * state and records in a per-inventory holder which world each slot stands for. onInventoryClick
 * recognizes these menus by that holder, cancels every click, re-checks the world and permission,
 * then hands off to the plugin's teleport start. Component-based text APIs are looked up
 * reflectively once, with legacy-string fallbacks; until loadGui runs, opening reports the GUI as
 * disabled.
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
     * Resolved once at class load; each stays null when the running server API lacks that
     * Component-based signature, and the matching helper then uses the legacy String API.
     */
    private static final Method CREATE_COMPONENT_INVENTORY = findCreateComponentInventory();
    private static final Method ITEM_META_DISPLAY_NAME = findItemMetaDisplayName();
    private static final Method ITEM_META_LORE = findItemMetaLore();
    /**
     * Used by cleanupBundledWorldDefaults; configured names are lowercased before the membership
     * test, but removal looks these names up exactly as written.
     */
    private static final Set<String> BUNDLED_WORLD_NAMES = Set.of("world", "world_nether", "world_the_end");
    private final JavaPlugin plugin;
    private final MessageMgr messageMgr;
    private final ConfigMgr configMgr;
    private final BukkitAudiences adventure;
    /**
     * Null until loadGui runs; openRtpGui treats null as disabled.
     */
    private FileConfiguration guiConfig;
    private boolean guiEnabled;
    private Component guiTitle;
    /**
     * Keyed by the filler's section name under gui.fillers and rebuilt from scratch on every load.
     */
    private final Map<String, FillerConfig> fillers = new HashMap<>();

    public GuiMgr(JavaPlugin plugin, MessageMgr messageMgr, TeleportMgr teleportMgr, ConfigMgr configMgr, BukkitAudiences adventure) {
        this.plugin = plugin;
        this.messageMgr = messageMgr;
        this.configMgr = configMgr;
        this.adventure = adventure;
    }

    /**
     * Holds one filler group: the item type, its raw markup name and the slots it may occupy.
     */
    private static class FillerConfig {
        private Material material;
        private String name;
        private List<Integer> slots;
    }

    /**
     * Marks an inventory as one of these menus and carries its slot-to-world map, so clicks
     * resolve against the exact menu the player sees, even after a reload.
     */
    private static class GuiInventoryHolder implements InventoryHolder {
        /**
         * Filled while the menu is built; later entries for the same slot overwrite earlier ones.
         */
        private final Map<Integer, String> worldsBySlot = new HashMap<>();

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private static Method findCreateComponentInventory() {
        try {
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

    public void loadGui() {
        // The folder must exist before saveResource or the later save can write into it.
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        File guiFile = new File(plugin.getDataFolder(), "gui.yml");
        // Passing false keeps an existing file; the bundled copy is written only when none is
        // there.
        if (!guiFile.exists()) plugin.saveResource("gui.yml", false);

        guiConfig = YamlConfiguration.loadConfiguration(guiFile);
        InputStream defaultsStream = plugin.getResource("gui.yml");
        if (defaultsStream != null) {
            // Read before setDefaults, so only a worlds section already in the user's file counts;
            // in that case copyMissingDefaults leaves the whole gui.worlds subtree alone and never
            // re-adds bundled example worlds.
            boolean protectWorlds = guiConfig.isConfigurationSection("gui.worlds");
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultsStream, StandardCharsets.UTF_8)
            );
            guiConfig.setDefaults(defaults);
            // Runs before copying so removed bundled worlds are not part of the comparison; the
            // file is saved only if either step reported a change.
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
        // These are set even when no bundled defaults are available, using the inline fallbacks.
        guiEnabled = guiConfig.getBoolean("gui.enabled", true);
        guiTitle = component(guiConfig.getString("gui.title", "<green>Simple RTP"));
        // Clearing first means a reload drops groups removed from the file; with no gui.fillers
        // section the map simply stays empty.
        fillers.clear();
        var fillersSection = guiConfig.getConfigurationSection("gui.fillers");
        if (fillersSection == null) return;
        for (String key : fillersSection.getKeys(false)) {
            var section = fillersSection.getConfigurationSection(key);
            if (section == null) continue;
            try {
                FillerConfig filler = new FillerConfig();
                // Names are upper-cased to match enum constants; an unknown one throws
                // IllegalArgumentException, so that group is skipped with a warning while the
                // others still load.
                filler.material = Material.valueOf(section.getString("material", "GRAY_STAINED_GLASS_PANE").toUpperCase());
                filler.name = section.getString("name", "<reset>");
                filler.slots = section.getIntegerList("slots");
                fillers.put(key, filler);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Invalid filler material in gui.yml for " + key);
            }
        }
    }

    public void reloadGui() { loadGui(); }

    /**
     * Prunes the bundled example worlds once the user has a real one. Example: keys survival
     * (loaded) and world_nether (not loaded) remove world_nether; keys world and world_nether
     * alone change nothing, because no non-bundled name matches a loaded world.
     */
    private boolean cleanupBundledWorldDefaults(FileConfiguration config) {
        ConfigurationSection worlds = config.getConfigurationSection("gui.worlds");
        if (worlds == null) return false;
        boolean hasRealConfiguredWorld = worlds.getKeys(false).stream()
                .anyMatch(configuredName -> !BUNDLED_WORLD_NAMES.contains(configuredName.toLowerCase())
                        && Bukkit.getWorld(configuredName) != null);
        if (!hasRealConfiguredWorld) return false;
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
     * Walks the defaults tree and sets only keys the target lacks, recursing where both sides hold
     * a section; isSet ignores defaults, so a key present only in the defaults counts as missing.
     * Example: path gui plus key worlds gives gui.worlds, which is skipped when it equals
     * protectedPath or lies beneath it.
     */
    private boolean copyMissingDefaults(
            ConfigurationSection target,
            ConfigurationSection defaults,
            String path,
            String protectedPath
    ) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            String childPath = path.isBlank() ? key : path + "." + key;
            if (protectedPath != null && (childPath.equals(protectedPath) || childPath.startsWith(protectedPath + "."))) {
                continue;
            }
            if (!target.isSet(key)) {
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

    public void openRtpGui(Player player) {
        if (!guiEnabled || guiConfig == null) {
            sendMessage(player, messageMgr.getPrefixedMessage("gui-disabled"));
            return;
        }

        // Clamps to 1..6 rows of nine slots: a configured 8 gives 6 rows (54 slots), 0 gives 1 row
        // (9 slots).
        int rows = Math.max(1, Math.min(6, guiConfig.getInt("gui.rows", 3)));
        int size = rows * 9;
        Inventory inventory = createGuiInventory(size);
        // createGuiInventory always builds the inventory with a fresh GuiInventoryHolder, which
        // this cast reads back.
        GuiInventoryHolder holder = (GuiInventoryHolder) inventory.getHolder();
        var worldsSection = guiConfig.getConfigurationSection("gui.worlds");
        if (worldsSection != null) {
            for (String worldName : worldsSection.getKeys(false)) {
                var section = worldsSection.getConfigurationSection(worldName);
                if (section == null) continue;
                // Entries whose world is not loaded, or whose world settings are missing or
                // disabled, are left out of the menu; permission is not checked here but on click.
                World world = Bukkit.getWorld(worldName);
                if (world == null) continue;
                WorldSettings worldCfg = configMgr.getWorldSettings(world);
                if (worldCfg == null || !worldCfg.isEnabled()) continue;

                int slot = section.getInt("slot", -1);
                // A missing slot reads as -1 and is skipped, as is any slot beyond the clamped
                // size.
                if (slot < 0 || slot >= size) continue;
                Material material;
                try {
                    // An unknown material falls back to GRASS_BLOCK instead of dropping the entry.
                    material = Material.valueOf(section.getString("material", "GRASS_BLOCK").toUpperCase());
                } catch (IllegalArgumentException ignored) {
                    material = Material.GRASS_BLOCK;
                }

                ItemStack item = new ItemStack(material);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    setDisplayName(meta, component(section.getString("name", "<green>" + worldName)));
                    List<Component> lore = new ArrayList<>();
                    for (String line : section.getStringList("lore")) {
                        lore.add(component(line));
                    }
                    // The cooldown or ready line is always appended after the configured lore.
                    lore.add(getCooldownLore(player, world));
                    setLore(meta, lore);
                    // A texture is applied only when the item really is a player head.
                    if (meta instanceof SkullMeta skullMeta && material == Material.PLAYER_HEAD) {
                        applyHeadTexture(skullMeta, section.getString("texture", ""));
                    }
                    item.setItemMeta(meta);
                }

                inventory.setItem(slot, item);
                holder.worldsBySlot.put(slot, world.getName());
            }
        }

        // Adds every enabled, permitted world not already named under gui.worlds (compared
        // case-insensitively), even if that named entry was itself skipped, placing each in the
        // first free slot.
        if (guiConfig.getBoolean("gui.auto-add-worlds", true)) {
            for (World world : Bukkit.getWorlds()) {
                if (worldsSection != null && worldsSection.getKeys(false).stream()
                        .anyMatch(name -> name.equalsIgnoreCase(world.getName()))) continue;
                if (!configMgr.getWorldSettings(world).isEnabled()) continue;
                if (!PermHelper.hasWorldRtpPermission(player, world.getName())) continue;
                int slot = inventory.firstEmpty();
                // A full inventory stops auto-adding; remaining worlds are left out.
                if (slot < 0) break;
                Material material = switch (world.getEnvironment()) {
                    case NETHER -> Material.NETHERRACK;
                    case THE_END -> Material.END_STONE;
                    default -> Material.GRASS_BLOCK;
                };
                ItemStack item = new ItemStack(material);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    setDisplayName(meta, Component.text(world.getName()));
                    setLore(meta, List.of(getCooldownLore(player, world)));
                    item.setItemMeta(meta);
                }
                inventory.setItem(slot, item);
                holder.worldsBySlot.put(slot, world.getName());
            }
        }

        // Fillers run last and only take empty slots, so world items always win; across groups the
        // order follows HashMap iteration, so when two groups list one slot, which lands is not
        // fixed.
        for (FillerConfig filler : fillers.values()) {
            ItemStack item = new ItemStack(filler.material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // A reset-only name becomes a single space, so the filler shows no visible label
                // instead of the item's default name.
                setDisplayName(meta, isBlankName(filler.name) ? Component.text(" ") : component(filler.name));
                item.setItemMeta(meta);
            }
            for (Integer slot : filler.slots) {
                if (slot >= 0 && slot < size && inventory.getItem(slot) == null) {
                    // Each slot gets its own clone so slots do not share one ItemStack.
                    inventory.setItem(slot, item.clone());
                }
            }
        }

        player.openInventory(inventory);
    }

    /**
     * Null or a bare reset code in any of the three accepted spellings counts as blank.
     */
    private boolean isBlankName(String name) {
        if (name == null) return true;
        String trimmed = name.trim();
        return trimmed.equalsIgnoreCase("&r") || trimmed.equalsIgnoreCase("§r") || trimmed.equalsIgnoreCase("<reset>");
    }

    /**
     * Rounds the remaining value up in units of 1000: 1500 gives 2, 1000 gives 1, and 0 selects
     * the ready message.
     */
    private Component getCooldownLore(Player player, World world) {
        long remaining = ((Main) plugin).getCooldownRemaining(player.getUniqueId(), world);
        return messageMgr.getMessageComponent(
                remaining > 0 ? "gui-cooldown" : "gui-ready",
                "time",
                String.valueOf((remaining + 999) / 1000)
        );
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Matches menus by holder type, not title, so a reload that changes the title still
        // catches open menus.
        if (event.getView() == null) return;
        if (!(event.getInventory().getHolder() instanceof GuiInventoryHolder holder)) return;
        // Cancelled before any other check, so even clicks in the player's own inventory area
        // cannot move items while the menu is open.
        event.setCancelled(true);
        // A menu still open after a reload disabled the GUI keeps its clicks cancelled.
        if (!guiEnabled) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Raw slots below the menu size map to menu slots; raw slots of the player's inventory
        // start at the menu size and find no entry.
        String worldName = holder.worldsBySlot.get(event.getRawSlot());
        if (worldName == null) return;

        // World, enabled state and permission are re-checked at click time because they may have
        // changed since the menu was built.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sendMessage(player, messageMgr.getPrefixedMessage("world-not-found", "world", worldName));
            return;
        }
        WorldSettings worldCfg = configMgr.getWorldSettings(world);
        if (worldCfg == null || !worldCfg.isEnabled()) {
            player.closeInventory();
            sendMessage(player, messageMgr.getPrefixedMessage("world-disabled", "world", worldName));
            return;
        }
        if (!PermHelper.hasWorldRtpPermission(player, worldName)) {
            player.closeInventory();
            sendMessage(player, messageMgr.getPrefixedMessage("world-no-permission", "world", worldName));
            return;
        }

        // The menu is closed before the teleport starts.
        player.closeInventory();
        ((Main) plugin).tryStartTeleport(player, world, null, null);
    }

    public boolean isGuiEnabled() { return guiEnabled; }
    public boolean isRtpguiCommandEnabled() { return configMgr.isRtpguiCommandEnabled(); }
    public boolean shouldOpenOnRtp() { return configMgr.isOpenOnRtp(); }

    private Component component(String raw) { return messageMgr.parse(raw); }
    private String legacy(String raw) { return messageMgr.getLegacyText(raw); }

    /**
     * Prefers the Component-title overload; if it is missing or its invocation throws, the title
     * string is converted to legacy text and the classic overload is used.
     */
    private Inventory createGuiInventory(int size) {
        GuiInventoryHolder holder = new GuiInventoryHolder();
        if (CREATE_COMPONENT_INVENTORY != null) {
            try {
                return (Inventory) CREATE_COMPONENT_INVENTORY.invoke(null, holder, size, guiTitle);
            } catch (Exception ignored) {
            }
        }
        return Bukkit.createInventory(holder, size, legacy(guiConfig.getString("gui.title", "<green>Simple RTP")));
    }

    /**
     * Falls back to serializing the Component to a section-coded string and then passing it
     * through getLegacyText before using the String setter.
     */
    private void setDisplayName(ItemMeta meta, Component name) {
        if (ITEM_META_DISPLAY_NAME != null) {
            try {
                ITEM_META_DISPLAY_NAME.invoke(meta, name);
                return;
            } catch (Exception ignored) {
            }
        }
        meta.setDisplayName(messageMgr.getLegacyText(legacy(name)));
    }

    /**
     * Same fallback as setDisplayName, applied to each lore line in order.
     */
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
     * Tries the Bukkit profile API first; its exceptions, such as a missing method or class on
     * servers without it, are swallowed and a false result also falls through to the GameProfile
     * route, whose failure is only logged.
     */
    private void applyHeadTexture(SkullMeta meta, String texture) {
        if (texture == null || texture.isBlank()) return;
        try {
            if (applyBukkitProfileTexture(meta, texture)) return;
        } catch (Exception ignored) {
        }
        try {
            applyGameProfileTexture(meta, texture);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to apply GUI head texture: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private boolean applyBukkitProfileTexture(SkullMeta meta, String texture) throws Exception {
        // Uses the Bukkit PlayerProfile API reflectively, with the skin URL taken from the base64 texture value.
        String textureUrl = readTextureUrl(texture);
        if (textureUrl == null || textureUrl.isBlank()) return false;
        Method createProfile = Bukkit.class.getMethod("createPlayerProfile", UUID.class, String.class);
        // A fresh random UUID per call gives every head item its own profile.
        Object profile = createProfile.invoke(null, UUID.randomUUID(), "SimpleRTP");
        Class<?> profileType = Class.forName("org.bukkit.profile.PlayerProfile");
        Class<?> texturesType = Class.forName("org.bukkit.profile.PlayerTextures");
        Object textures = profileType.getMethod("getTextures").invoke(profile);
        texturesType.getMethod("setSkin", URL.class).invoke(textures, new URL(textureUrl));
        profileType.getMethod("setTextures", texturesType).invoke(profile, textures);
        SkullMeta.class.getMethod("setOwnerProfile", profileType).invoke(meta, profile);
        return true;
    }

    private void applyGameProfileTexture(SkullMeta meta, String texture) throws Exception {
        // Falls back to injecting an authlib GameProfile into the skull meta via reflection.
        Class<?> profileClass = Class.forName("com.mojang.authlib.GameProfile");
        Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
        Object profile = profileClass.getConstructor(UUID.class, String.class)
                .newInstance(UUID.randomUUID(), "SimpleRTP");
        Object property = propertyClass.getConstructor(String.class, String.class)
                .newInstance("textures", texture);
        Object properties = profileClass.getMethod("getProperties").invoke(profile);
        properties.getClass().getMethod("put", Object.class, Object.class)
                .invoke(properties, "textures", property);

        // getDeclaredMethods sees only the concrete meta class, not its superclasses; the first
        // setProfile accepting a GameProfile wins.
        for (Method method : meta.getClass().getDeclaredMethods()) {
            if (method.getName().equals("setProfile") && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(profileClass)) {
                method.setAccessible(true);
                method.invoke(meta, profile);
                return;
            }
        }
        // Without such a method the private profile field is written directly; a missing field
        // throws NoSuchFieldException, which applyHeadTexture logs.
        Field profileField = meta.getClass().getDeclaredField("profile");
        if (!profileField.getType().isAssignableFrom(profileClass)) {
            throw new IllegalStateException("This server requires the Bukkit player profile API for custom heads");
        }
        profileField.setAccessible(true);
        profileField.set(meta, profile);
    }

    /**
     * Returns the text between the url marker and the next double quote. Example: decoded
     * {"url":"abc"} gives abc; an empty value gives null because end equals start, and invalid
     * Base64 also yields null.
     */
    private String readTextureUrl(String texture) {
        try {
            String decoded = new String(Base64.getDecoder().decode(texture), StandardCharsets.UTF_8);
            final String marker = "\"url\":\"";
            int start = decoded.indexOf(marker);
            if (start < 0) return null;
            start += marker.length();
            int end = decoded.indexOf('"', start);
            return end > start ? decoded.substring(start, end) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Serializes with section-sign color codes, the form the legacy String setters take.
     */
    private String legacy(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    private void sendMessage(Player player, Component component) {
        // Sent through the Adventure platform bridge, so it works whether or not the server has
        // native Component support.
        adventure.player(player).sendMessage(component);
    }
}
