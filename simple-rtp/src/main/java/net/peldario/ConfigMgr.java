/*
 * Reads config.yml into typed fields after three preparation steps: legacy keys are migrated,
 * bundled world entries that name no loaded world are pruned, and missing bundled keys are copied
 * in, each step saving only when it changed something. loadConfig must run before any getter,
 * since the loaded fields hold null, zero or false until then, and reloadConfig rereads the file
 * and repeats the whole sequence. Global values are read first because every per-world entry,
 * stored under its lowercased name, falls back to them. getWorldSettings and resolveTargetWorld
 * combine those entries with the nether and end switches to decide which worlds RTP may use. Most
 * getters return values cached at the last load, while getTargetWorld and getMessagePrefix read
 * the live config on each call.
 */
package net.peldario;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigMgr {
    private final JavaPlugin plugin;

    /**
     * Seconds, clamped to at least 0; also the fallback cooldown for every configured world that
     * sets none and for every unconfigured world.
     */
    private long cooldownTime;
    /**
     * Null when no enabled world is loaded; getTargetWorld recomputes it on every call rather than
     * returning this cached value.
     */
    private World targetWorld;
    private boolean allowNether;
    private boolean allowEnd;
    private boolean perWorldCooldown;
    private boolean radiusOverrideEnabled;
    /**
     * At least 1; the fallback radius for configured and unconfigured worlds alike.
     */
    private int radius;
    /**
     * Global vertical bounds; loadConfig raises maxY to minY when it is configured lower, so minY
     * <= maxY holds after every load.
     */
    private int minY;
    private int maxY;
    private boolean cancelOnMove;
    private int safeLocationAttempts;
    private boolean locationCacheEnabled;
    private int locationCacheSize;
    /**
     * In ticks, at least 1.
     */
    private long locationCacheRefillIntervalTicks;
    /**
     * A missing config section yields an enabled sound with built-in defaults, for both this and
     * countdownSound.
     */
    private SoundSettings teleportSound;
    private SoundSettings countdownSound;
    private boolean rtpguiCommandEnabled;
    private boolean openOnRtp;
    /**
     * Valid Material names from blacklisted-blocks; unknown names are logged and left out.
     */
    private Set<Material> blacklistedBlocks;
    private int countdownTime;
    private boolean preloadChunks;
    private int teleportMaxSearchSeconds;
    private int biomeRtpAttemptsMultiplier;
    /**
     * Read without clamping, and -1 when the key is absent.
     */
    private int biomeRtpRadius;
    private boolean biomeRtpGenerateChunks;
    private boolean biomeRtpEnabled;
    private double cost;
    private WorldSettings.SearchShape shape;
    /**
     * Permission key to cooldown value from cooldown-permissions, each value clamped to at least
     * 0.
     */
    private Map<String, Long> legacyPermissionCooldowns;
    /**
     * Keyed by the lowercased world name so lookups ignore case; each WorldSettings keeps the name
     * as written in the file.
     */
    private Map<String, WorldSettings> worldSettingsByName;
    private CountdownDisplaySettings countdownDisplay;
    private ParticleSettings countdownParticles;
    private ParticleSettings teleportParticles;

    /**
     * Immutable sound choice; volume and pitch are stored exactly as read, without clamping.
     */
    public static class SoundSettings {
        private final boolean enabled;
        private final Sound type;
        private final float volume;
        private final float pitch;

        public SoundSettings(boolean enabled, Sound type, float volume, float pitch) {
            this.enabled = enabled;
            this.type = type;
            this.volume = volume;
            this.pitch = pitch;
        }

        public boolean isEnabled() { return enabled; }
        public Sound getType() { return type; }
        public float getVolume() { return volume; }
        public float getPitch() { return pitch; }
    }

    /**
     * Immutable countdown display switches plus the boss bar look; readCountdownDisplay uses the
     * same fallbacks whether the whole section or only one key is missing.
     */
    public static class CountdownDisplaySettings {
        private final boolean actionBarEnabled;
        private final boolean titleEnabled;
        private final boolean bossBarEnabled;
        private final BarColor bossBarColor;
        private final BarStyle bossBarStyle;

        public CountdownDisplaySettings(boolean actionBarEnabled, boolean titleEnabled, boolean bossBarEnabled, BarColor bossBarColor, BarStyle bossBarStyle) {
            this.actionBarEnabled = actionBarEnabled;
            this.titleEnabled = titleEnabled;
            this.bossBarEnabled = bossBarEnabled;
            this.bossBarColor = bossBarColor;
            this.bossBarStyle = bossBarStyle;
        }

        public boolean isActionBarEnabled() { return actionBarEnabled; }
        public boolean isTitleEnabled() { return titleEnabled; }
        public boolean isBossBarEnabled() { return bossBarEnabled; }
        public BarColor getBossBarColor() { return bossBarColor; }
        public BarStyle getBossBarStyle() { return bossBarStyle; }
    }

    public static class ParticleSettings {
        private final boolean enabled;
        private final Particle type;
        private final int count;
        private final double radius;
        private final double spread;

        /**
         * Clamps rather than rejects: a count of -5 becomes 1, and a negative radius or spread
         * becomes 0.
         */
        public ParticleSettings(boolean enabled, Particle type, int count, double radius, double spread) {
            this.enabled = enabled;
            this.type = type;
            this.count = Math.max(1, count);
            this.radius = Math.max(0, radius);
            this.spread = Math.max(0, spread);
        }

        public boolean isEnabled() { return enabled; }
        public Particle getType() { return type; }
        public int getCount() { return count; }
        public double getRadius() { return radius; }
        public double getSpread() { return spread; }
    }

    public ConfigMgr(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs its steps in a fixed order: write the bundled file if none exists, clear defaults,
     * migrate, prune, merge, then read. Migration comes first so a legacy top-level world becomes
     * a worlds entry before mergeBundledDefaults checks for that section; without it the bundled
     * world entries would be copied in.
     */
    public void loadConfig() {
        // saveDefaultConfig writes the bundled config.yml only when no file exists yet, so user
        // edits survive.
        plugin.saveDefaultConfig();
        FileConfiguration config = plugin.getConfig();
        // The server attaches the jar's config.yml as defaults. They are dropped until
        // mergeBundledDefaults attaches them again, so that migration and cleanup see only the
        // user's own keys.
        config.setDefaults(new YamlConfiguration());
        migrateLegacyConfig(config);
        cleanupBundledWorldDefaults(config);
        if (mergeBundledDefaults(config)) {
            plugin.saveConfig();
        }
        // The global values must be read before readWorldSettings below, because each world falls
        // back to radius, shape, cost, min-y, max-y and cooldownTime.
        cooldownTime = Math.max(0, config.getLong("cooldown-time", DEFAULT_COOLDOWN_SECONDS));
        radius = Math.max(1, config.getInt("radius", 1000));
        minY = config.getInt("min-y", 64);
        maxY = config.getInt("max-y", 320);
        // Example: min-y 100 and max-y 50 load as 100 for both, with a warning.
        if (maxY < minY) {
            plugin.getLogger().warning("max-y is lower than min-y in config.yml; using min-y for both.");
            maxY = minY;
        }
        shape = WorldSettings.SearchShape.fromString(config.getString("shape", "SQUARE"));
        cost = Math.max(0, config.getDouble("cost", 0));
        allowNether = config.getBoolean("allow-nether", false);
        allowEnd = config.getBoolean("allow-end", false);
        perWorldCooldown = config.getBoolean("cooldown-per-world", false);
        radiusOverrideEnabled = config.getBoolean("radius-override-enabled", true);
        cancelOnMove = config.getBoolean("cancel-on-move", true);
        safeLocationAttempts = Math.max(1, config.getInt("safe-location-attempts", 50));
        countdownTime = Math.max(0, config.getInt("countdown-time", 5));
        preloadChunks = config.getBoolean("preload-chunks", true);
        teleportMaxSearchSeconds = Math.max(1, config.getInt("teleport-max-search-seconds", 20));
        rtpguiCommandEnabled = config.getBoolean("rtpgui-command-enabled", false);
        openOnRtp = config.getBoolean("open-on-rtp", true);
        locationCacheEnabled = config.getBoolean("location-cache.enabled", false);
        locationCacheSize = Math.max(0, config.getInt("location-cache.size", 25));
        locationCacheRefillIntervalTicks = Math.max(1, config.getLong("location-cache.refill-interval-ticks", 200L));
        biomeRtpEnabled = config.getBoolean("biome-rtp.enabled", true);
        biomeRtpGenerateChunks = config.getBoolean("biome-rtp.generate-chunks", true);
        biomeRtpAttemptsMultiplier = Math.max(1, config.getInt("biome-rtp.attempts-multiplier", 3));
        // Left unclamped, unlike the other biome-rtp numbers.
        biomeRtpRadius = config.getInt("biome-rtp.radius", -1);
        teleportSound = readSoundSettings(config.getConfigurationSection("teleport-sound"), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        countdownSound = readSoundSettings(config.getConfigurationSection("countdown-sound"), Sound.BLOCK_NOTE_BLOCK_BANJO, 1.0f, 1.0f);
        countdownDisplay = readCountdownDisplay(config.getConfigurationSection("countdown-display"));
        countdownParticles = readParticleSettings(config.getConfigurationSection("particles.countdown"), Particle.PORTAL, 12, 1.1, 0.0);
        teleportParticles = readParticleSettings(config.getConfigurationSection("particles.teleport"), Particle.CLOUD, 28, 0.0, 0.6);
        // getStringList gives an empty list when the key is missing, so the blacklist is then
        // empty.
        blacklistedBlocks = readBlacklistedBlocks(config.getStringList("blacklisted-blocks"));
        legacyPermissionCooldowns = readLegacyCooldowns(config.getConfigurationSection("cooldown-permissions"));
        worldSettingsByName = readWorldSettings(config.getConfigurationSection("worlds"));

        // Still read from the top-level world key even after migrateLegacyConfig copied it into
        // worlds, so this key keeps naming the preferred world.
        String worldName = config.getString("world", "world");
        targetWorld = resolveTargetWorld(worldName);
        // Returning here leaves targetWorld null, but every other field is already loaded, so the
        // other getters still work.
        if (targetWorld == null) {
            plugin.getLogger().warning("No enabled RTP worlds are loaded. Load an enabled world before using RTP.");
            return;
        }
        // Warns only when the named world is not loaded; if it is loaded but disabled,
        // resolveTargetWorld picks another world without this warning.
        if (worldName != null && Bukkit.getWorld(worldName) == null) {
            plugin.getLogger().warning("The configured default world '" + worldName + "' is not loaded. Using '" + targetWorld.getName() + "' instead.");
        }
    }

    /**
     * plugin.reloadConfig rereads config.yml from disk, then loadConfig repeats migration, cleanup
     * and merge on the fresh copy.
     */
    public void reloadConfig() {
        plugin.reloadConfig();
        loadConfig();
    }

    /**
     * Returns true when at least one missing key was written, so loadConfig knows to save. A jar
     * without config.yml leaves the empty defaults attached and returns false.
     */
    private boolean mergeBundledDefaults(FileConfiguration config) {
        InputStream defaultsStream = plugin.getResource("config.yml");
        if (defaultsStream == null) {
            return false;
        }

        // Checked before the bundled defaults are attached, so only a worlds section the user
        // wrote counts. When it exists, no bundled world entry is copied into it; when it does
        // not, the whole bundled worlds section is copied.
        boolean protectWorlds = config.isConfigurationSection("worlds");
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultsStream, StandardCharsets.UTF_8));
        config.setDefaults(defaults);
        return copyMissingDefaults(config, defaults, "", protectWorlds ? "worlds" : null);
    }

    /**
     * Walks the bundled tree one level per call: keys missing from target are copied with their
     * whole subtree, and keys that are sections on both sides are descended into. path is the
     * dotted path of the current section, used only for the protected check, while get and set use
     * the relative key. A key the user holds as a plain value where the bundled file has a section
     * is left alone.
     */
    private boolean copyMissingDefaults(ConfigurationSection target, ConfigurationSection defaults, String path, String protectedPath) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            String childPath = path.isBlank() ? key : path + "." + key;
            // With protectedPath "worlds", both "worlds" and "worlds.world" are skipped, while a
            // key such as "worldsx" is not, because of the added dot.
            if (protectedPath != null && (childPath.equals(protectedPath) || childPath.startsWith(protectedPath + "."))) {
                continue;
            }

            // isSet is used instead of contains because mergeBundledDefaults attached defaults, and
            // contains would also count keys that exist only there.
            if (!target.isSet(key)) {
                target.set(key, defaults.get(key));
                changed = true;
                continue;
            }

            ConfigurationSection targetChild = target.getConfigurationSection(key);
            ConfigurationSection defaultChild = defaults.getConfigurationSection(key);
            if (targetChild != null && defaultChild != null) {
                // The |= keeps a change found deeper in the tree from being lost.
                changed |= copyMissingDefaults(targetChild, defaultChild, childPath, protectedPath);
            }
        }
        return changed;
    }

    /**
     * Message keys are copied into messages.yml but stay in config.yml and do not mark config.yml
     * as changed; only the world conversion below leads to a save here.
     */
    private void migrateLegacyConfig(FileConfiguration config) {
        boolean changed = false;
        if (config.contains("message-prefix")) {
            migrateLegacyMessage("message-prefix", "prefix");
        }
        if (config.contains("countdown-display.title")) {
            migrateLegacyMessage("countdown-display.title", "countdown-title");
        }
        if (config.contains("countdown-display.subtitle")) {
            migrateLegacyMessage("countdown-display.subtitle", "countdown-subtitle");
        }

        // Runs only when the user has no worlds section but does have a top-level world; contains
        // sees only user keys because loadConfig cleared the defaults first. Example: world
        // survival with radius 0 produces worlds.survival.enabled true and worlds.survival.radius
        // 1, with the other values copied from the top level or their defaults.
        if (!config.isConfigurationSection("worlds") && config.contains("world")) {
            String worldName = config.getString("world", "world");
            config.set("worlds." + worldName + ".enabled", true);
            config.set("worlds." + worldName + ".radius", Math.max(1, config.getInt("radius", 1000)));
            config.set("worlds." + worldName + ".shape", config.getString("shape", "SQUARE"));
            config.set("worlds." + worldName + ".cooldown-time", Math.max(0, config.getLong("cooldown-time", DEFAULT_COOLDOWN_SECONDS)));
            config.set("worlds." + worldName + ".cost", Math.max(0, config.getDouble("cost", 0)));
            config.set("worlds." + worldName + ".min-y", config.getInt("min-y", 64));
            config.set("worlds." + worldName + ".max-y", config.getInt("max-y", 320));
            changed = true;
        }

        if (changed) {
            plugin.saveConfig();
        }
    }

    /**
     * Removes bundled world entries that name no loaded world, but only once some other configured
     * world is loaded, so a config holding only bundled names keeps them all. Example: worlds
     * holds world and survival and only survival is loaded, so the world entry is removed.
     */
    private void cleanupBundledWorldDefaults(FileConfiguration config) {
        ConfigurationSection worlds = config.getConfigurationSection("worlds");
        if (worlds == null) {
            return;
        }

        // The configured name is lowercased for this bundled-name check. The removal below,
        // however, matches the exact bundled keys only.
        boolean hasRealConfiguredWorld = worlds.getKeys(false).stream()
                .anyMatch(configuredName -> !BUNDLED_WORLD_NAMES.contains(configuredName.toLowerCase(Locale.ROOT))
                        && Bukkit.getWorld(configuredName) != null);
        if (!hasRealConfiguredWorld) {
            return;
        }

        boolean changed = false;
        for (String worldName : BUNDLED_WORLD_NAMES) {
            if (worlds.contains(worldName) && Bukkit.getWorld(worldName) == null) {
                // Setting a path to null deletes that key from the section.
                worlds.set(worldName, null);
                changed = true;
            }
        }

        if (changed) {
            plugin.saveConfig();
        }
    }

    /**
     * Copies one legacy value into messages.yml under messageKey, never replacing a non-blank
     * value already there; a blank or absent legacy value changes nothing, and a save failure is
     * only logged.
     */
    private void migrateLegacyMessage(String oldPath, String messageKey) {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // messages.yml is written from the bundled copy first, so the load below sees the
            // bundled messages rather than an empty file.
            plugin.saveResource("messages.yml", false);
        }

        // This is the same config object loadConfig is processing, with defaults cleared, so
        // getString returns null when the user never set oldPath.
        FileConfiguration config = plugin.getConfig();
        String legacyValue = config.getString(oldPath);
        if (legacyValue == null || legacyValue.isBlank()) {
            return;
        }

        YamlConfiguration messages = YamlConfiguration.loadConfiguration(messagesFile);
        String currentValue = messages.getString(messageKey, "");
        if (currentValue == null || currentValue.isBlank()) {
            messages.set(messageKey, legacyValue);
            try {
                messages.save(messagesFile);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to migrate " + oldPath + " into messages.yml: " + e.getMessage());
            }
        }
    }

    /**
     * A missing section gives an enabled sound with the fallbacks. Inside a section, enabled
     * defaults to true, volume and pitch are taken as given, and sound-type is uppercased before
     * lookup, so "block_note_block_banjo" matches. An unknown name is logged and the fallback
     * kept.
     */
    private SoundSettings readSoundSettings(ConfigurationSection section, Sound fallbackSound, float fallbackVolume, float fallbackPitch) {
        if (section == null) {
            return new SoundSettings(true, fallbackSound, fallbackVolume, fallbackPitch);
        }

        boolean enabled = section.getBoolean("enabled", true);
        float volume = (float) section.getDouble("volume", fallbackVolume);
        float pitch = (float) section.getDouble("pitch", fallbackPitch);
        Sound type = fallbackSound;
        try {
            type = Sound.valueOf(section.getString("sound-type", fallbackSound.name()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Invalid sound type in config.yml: " + section.getString("sound-type"));
        }
        return new SoundSettings(enabled, type, volume, pitch);
    }

    /**
     * The no-section fallbacks match the per-key defaults below: action bar and boss bar on, title
     * off, a green boss bar in SEGMENTED_10 style.
     */
    private CountdownDisplaySettings readCountdownDisplay(ConfigurationSection section) {
        if (section == null) {
            return new CountdownDisplaySettings(true, false, true, BarColor.GREEN, BarStyle.SEGMENTED_10);
        }
        return new CountdownDisplaySettings(
                section.getBoolean("actionbar-enabled", true),
                section.getBoolean("title-enabled", false),
                section.getBoolean("bossbar-enabled", true),
                readBarColor(section.getString("bossbar-color"), BarColor.GREEN),
                readBarStyle(section.getString("bossbar-style"), BarStyle.SEGMENTED_10)
        );
    }

    /**
     * Unlike sounds, particles default to off, both when the section is missing and when it lacks
     * enabled. An unknown type is logged and the fallback used; count, radius and spread are then
     * clamped by the ParticleSettings constructor.
     */
    private ParticleSettings readParticleSettings(ConfigurationSection section, Particle fallbackType, int fallbackCount, double fallbackRadius, double fallbackSpread) {
        if (section == null) {
            return new ParticleSettings(false, fallbackType, fallbackCount, fallbackRadius, fallbackSpread);
        }

        Particle type = fallbackType;
        try {
            type = Particle.valueOf(section.getString("type", fallbackType.name()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Invalid particle type in config.yml: " + section.getString("type"));
        }
        return new ParticleSettings(
                section.getBoolean("enabled", false),
                type,
                section.getInt("count", fallbackCount),
                section.getDouble("radius", fallbackRadius),
                section.getDouble("spread", fallbackSpread)
        );
    }

    /**
     * Names are trimmed and uppercased, so " lava " matches LAVA; duplicates collapse in the set,
     * and invalid names are logged and skipped.
     */
    private Set<Material> readBlacklistedBlocks(List<String> values) {
        Set<Material> blocks = new HashSet<>();
        for (String value : values) {
            try {
                blocks.add(Material.valueOf(value.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Invalid blacklisted block in config.yml: " + value);
            }
        }
        return blocks;
    }

    /**
     * One entry per top-level key of cooldown-permissions; a negative value becomes 0, as does a
     * value that is not a number, through the default passed to getLong.
     */
    private Map<String, Long> readLegacyCooldowns(ConfigurationSection section) {
        Map<String, Long> cooldowns = new HashMap<>();
        if (section == null) {
            return cooldowns;
        }

        for (String permission : section.getKeys(false)) {
            cooldowns.put(permission, Math.max(0, section.getLong(permission, 0)));
        }
        return cooldowns;
    }

    /**
     * Reads each worlds entry that is a section and skips the rest. Each value an entry omits
     * falls back to the global value read in loadConfig, which is why this runs after those reads.
     * Center x and z stay null unless present, so a world can set one without the other. If two
     * entries differ only by case, the one read later replaces the earlier.
     */
    private Map<String, WorldSettings> readWorldSettings(ConfigurationSection section) {
        Map<String, WorldSettings> worlds = new HashMap<>();
        if (section == null) {
            return worlds;
        }

        for (String worldName : section.getKeys(false)) {
            ConfigurationSection worldSection = section.getConfigurationSection(worldName);
            if (worldSection == null) {
                continue;
            }

            ConfigurationSection centerSection = worldSection.getConfigurationSection("center");
            Double centerX = centerSection != null && centerSection.contains("x") ? centerSection.getDouble("x") : null;
            Double centerZ = centerSection != null && centerSection.contains("z") ? centerSection.getDouble("z") : null;
            int worldMinY = worldSection.getInt("min-y", minY);
            int worldMaxY = worldSection.getInt("max-y", maxY);
            // Same rule as the global bounds, applied after each bound has fallen back to the
            // global one.
            if (worldMaxY < worldMinY) {
                plugin.getLogger().warning("max-y is lower than min-y for world '" + worldName + "' in config.yml; using min-y for both.");
                worldMaxY = worldMinY;
            }

            worlds.put(worldName.toLowerCase(Locale.ROOT), new WorldSettings(
                    worldName,
                    worldSection.getBoolean("enabled", true),
                    Math.max(1, worldSection.getInt("radius", radius)),
                    WorldSettings.SearchShape.fromString(worldSection.getString("shape", shape.name())),
                    readWorldCooldown(worldSection),
                    Math.max(0, worldSection.getDouble("cost", cost)),
                    worldMinY,
                    worldMaxY,
                    centerX,
                    centerZ
            ));
        }
        return worlds;
    }

    /**
     * Blank or unknown names fall back silently, without the warning that sound and particle names
     * get; readBarStyle works the same way.
     */
    private BarColor readBarColor(String raw, BarColor fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return BarColor.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Example: global 600 and world 300 give 600, since 300 is the bundled default; global 300 and
     * world 300 give 300; global 600 and world 120 give 120. A missing key also gives the global
     * value, and a negative one becomes 0.
     */
    private long readWorldCooldown(ConfigurationSection worldSection) {
        if (!worldSection.contains("cooldown-time")) {
            return cooldownTime;
        }

        // A per-world value still equal to the bundled default follows a customised global cooldown.
        long worldCooldown = Math.max(0, worldSection.getLong("cooldown-time", cooldownTime));
        if (worldCooldown == DEFAULT_COOLDOWN_SECONDS && cooldownTime != DEFAULT_COOLDOWN_SECONDS) {
            return cooldownTime;
        }
        return worldCooldown;
    }

    /**
     * Tries three sources in order: the configured world if loaded and enabled; then any loaded
     * world with an enabled worlds entry, in HashMap order rather than file order; then the first
     * world in Bukkit.getWorlds whose settings are enabled. Enabled means after getWorldSettings
     * applies the nether and end switches. Returns null only when every loaded world is disabled.
     */
    private World resolveTargetWorld(String configuredWorldName) {
        if (configuredWorldName != null && !configuredWorldName.isBlank()) {
            World configuredWorld = Bukkit.getWorld(configuredWorldName);
            if (configuredWorld != null && getWorldSettings(configuredWorld).isEnabled()) {
                return configuredWorld;
            }
        }

        for (WorldSettings settings : worldSettingsByName.values()) {
            if (!settings.isEnabled()) {
                continue;
            }
            World world = Bukkit.getWorld(settings.getName());
            // The entry's own flag passed, but the dimension switch can still disable it, e.g. a
            // listed nether world while allow-nether is false.
            if (world != null && getWorldSettings(world).isEnabled()) {
                return world;
            }
        }

        for (World world : Bukkit.getWorlds()) {
            if (getWorldSettings(world).isEnabled()) {
                return world;
            }
        }

        return null;
    }

    private BarStyle readBarStyle(String raw, BarStyle fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return BarStyle.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public long getCooldownTime() {
        return cooldownTime;
    }

    /**
     * The legacy message-prefix of config.yml with '&' codes translated, or empty when it is not
     * set.
     */
    public String getMessagePrefix() {
        return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("message-prefix", ""));
    }

    public boolean isPerWorldCooldown() {
        return perWorldCooldown;
    }

    public boolean isRadiusOverrideEnabled() {
        return radiusOverrideEnabled;
    }

    /**
     * Re-resolved on each call so worlds loaded or unloaded since the last load are noticed, and
     * it may return null. The world key is read live, while the world entries come from the last
     * load.
     */
    public World getTargetWorld() {
        targetWorld = resolveTargetWorld(plugin.getConfig().getString("world", "world"));
        return targetWorld;
    }

    public int getRadius() {
        return radius;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    public boolean isCancelOnMove() {
        return cancelOnMove;
    }

    public int getSafeLocationAttempts() {
        return safeLocationAttempts;
    }

    public boolean isLocationCacheEnabled() {
        return locationCacheEnabled;
    }

    public int getLocationCacheSize() {
        return locationCacheSize;
    }

    public long getLocationCacheRefillIntervalTicks() {
        return locationCacheRefillIntervalTicks;
    }

    public boolean isTeleportSoundEnabled() {
        return teleportSound.isEnabled();
    }

    public Sound getTeleportSoundType() {
        return teleportSound.getType();
    }

    public float getTeleportSoundVolume() {
        return teleportSound.getVolume();
    }

    public float getTeleportSoundPitch() {
        return teleportSound.getPitch();
    }

    public boolean isRtpguiCommandEnabled() {
        return rtpguiCommandEnabled;
    }

    public boolean isOpenOnRtp() {
        return openOnRtp;
    }

    /**
     * A read-only view of the current set; a reload assigns a new set, so a view taken earlier
     * keeps showing the old entries.
     */
    public Set<Material> getBlacklistedBlocks() {
        return Collections.unmodifiableSet(blacklistedBlocks);
    }

    public boolean isCountdownSoundEnabled() {
        return countdownSound.isEnabled();
    }

    public Sound getCountdownSoundType() {
        return countdownSound.getType();
    }

    public float getCountdownSoundVolume() {
        return countdownSound.getVolume();
    }

    public float getCountdownSoundPitch() {
        return countdownSound.getPitch();
    }

    public int getCountdownTime() {
        return countdownTime;
    }

    public boolean isPreloadChunks() {
        return preloadChunks;
    }

    public int getTeleportMaxSearchSeconds() {
        return teleportMaxSearchSeconds;
    }

    public int getBiomeRtpAttemptsMultiplier() {
        return biomeRtpAttemptsMultiplier;
    }

    public int getBiomeRtpRadius() {
        return biomeRtpRadius;
    }

    public boolean isBiomeRtpGenerateChunks() {
        return biomeRtpGenerateChunks;
    }

    public boolean isBiomeRtpEnabled() {
        return biomeRtpEnabled;
    }

    public double getCost() {
        return cost;
    }

    public WorldSettings.SearchShape getShape() {
        return shape;
    }

    public CountdownDisplaySettings getCountdownDisplay() {
        return countdownDisplay;
    }

    public ParticleSettings getCountdownParticles() {
        return countdownParticles;
    }

    public ParticleSettings getTeleportParticles() {
        return teleportParticles;
    }

    /**
     * Behaves like getBlacklistedBlocks: a view taken before a reload keeps the old map.
     */
    public Map<String, Long> getLegacyPermissionCooldowns() {
        return Collections.unmodifiableMap(legacyPermissionCooldowns);
    }

    /**
     * A configured entry is returned as is when its dimension is allowed, otherwise replaced by
     * settings.withEnabled(false). A world without an entry gets settings built from the global
     * values with no center, enabled unless its dimension is switched off. Example: an unlisted
     * nether world with allow-nether false comes back disabled, and a listed world with enabled
     * false stays disabled in any dimension. A null world gives null.
     */
    public WorldSettings getWorldSettings(World world) {
        if (world == null) {
            return null;
        }
        WorldSettings settings = worldSettingsByName.get(world.getName().toLowerCase(Locale.ROOT));
        // Every environment other than nether and end is allowed here.
        boolean dimensionEnabled = switch (world.getEnvironment()) {
            case NETHER -> allowNether;
            case THE_END -> allowEnd;
            default -> true;
        };
        if (settings != null) {
            return dimensionEnabled ? settings : settings.withEnabled(false);
        }
        return new WorldSettings(
                world.getName(),
                dimensionEnabled,
                radius,
                shape,
                cooldownTime,
                cost,
                minY,
                maxY,
                null,
                null
        );
    }

    /**
     * Default for cooldown-time and the marker value readWorldCooldown compares a per-world
     * cooldown against.
     */
    private static final long DEFAULT_COOLDOWN_SECONDS = 300L;
    /**
     * The world names shipped in the bundled config; only cleanupBundledWorldDefaults uses them.
     */
    private static final Set<String> BUNDLED_WORLD_NAMES = Set.of("world", "world_nether", "world_the_end");
}
