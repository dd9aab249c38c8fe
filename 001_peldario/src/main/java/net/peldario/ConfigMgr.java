/*
 * Loads config.yml into typed, clamped settings that the rest of the plugin reads through getters.
 * loadConfig writes the bundled file if none is on disk, then migrates legacy keys, prunes bundled
 * world entries the server lacks, and copies missing keys from the jar copy before it reads any
 * value. Old message texts move into messages.yml, and a lone world key becomes a worlds section
 * when none exists. Global values are read before the per-world section because each world entry
 * falls back to them. reloadConfig rereads the file from disk and runs the same pass again.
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

/*
 This class handles all config management
 */
public class ConfigMgr {
    private final JavaPlugin plugin;
    private long cooldownTime;
    /**
     * Stays null when the configured world is not loaded, in which case loadConfig also disables
     * the plugin.
     */
    private World targetWorld;
    private int radius;
    private int minY;
    private int maxY;
    private boolean cancelOnMove;
    private int safeLocationAttempts;
    private boolean locationCacheEnabled;
    private int locationCacheSize;
    private long locationCacheRefillIntervalTicks;
    private SoundSettings teleportSound;
    private SoundSettings countdownSound;
    private boolean rtpguiCommandEnabled;
    private boolean openOnRtp;
    /**
     * Replaced by a new set on every load, never changed in place.
     */
    private Set<Material> blacklistedBlocks;
    private int countdownTime;
    private boolean preloadChunks;
    private int teleportMaxSearchSeconds;
    private int biomeRtpAttemptsMultiplier;
    /**
     * Read without clamping, so the default of -1 and any negative value are kept as written.
     */
    private int biomeRtpRadius;
    private boolean biomeRtpGenerateChunks;
    private boolean biomeRtpEnabled;
    private double cost;
    private WorldSettings.SearchShape shape;
    /**
     * Maps a permission key under cooldown-permissions to its cooldown, with negatives raised to
     * 0.
     */
    private Map<String, Long> legacyPermissionCooldowns;
    /**
     * Keyed by lowercased world name so that getWorldSettings can match names without regard to
     * case.
     */
    private Map<String, WorldSettings> worldSettingsByName;
    private CountdownDisplaySettings countdownDisplay;
    private ParticleSettings countdownParticles;
    private ParticleSettings teleportParticles;

    /**
     * Immutable holder for one sound, filled by readSoundSettings and exposed through the flat
     * teleport and countdown sound getters.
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

        public boolean isEnabled() {
            return enabled;
        }

        public Sound getType() {
            return type;
        }

        public float getVolume() {
            return volume;
        }

        public float getPitch() {
            return pitch;
        }
    }

    /**
     * Immutable holder for how the countdown is shown: action bar, title and boss bar flags, plus
     * the boss bar look.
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

    /**
     * Immutable holder for one particle effect, with its numbers clamped in the constructor.
     */
    public static class ParticleSettings {
        private final boolean enabled;
        private final Particle type;
        private final int count;
        private final double radius;
        private final double spread;

        public ParticleSettings(boolean enabled, Particle type, int count, double radius, double spread) {
            this.enabled = enabled;
            this.type = type;
            // Count is at least 1, and radius and spread are never negative, so a count of 0
            // becomes 1 and a radius of -2 becomes 0.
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

    public void loadConfig() {
        // Bukkit only copies the jar's config.yml when no file exists yet, so an edited file is
        // left alone.
        plugin.saveDefaultConfig();
        FileConfiguration config = plugin.getConfig();
        // Migration and cleanup run before the merge, so the merge sees a worlds section they
        // created and protects it, and world entries that cleanup removed are not copied back from
        // the jar.
        migrateLegacyConfig(config);
        cleanupBundledWorldDefaults(config);

        //copy missing default values from config.yml in jar to config.yml on local disk
        if (mergeBundledDefaults(config)) {
            plugin.saveConfig();
        }
        // Each clamp keeps a bad value usable instead of failing, so a radius of 0 becomes 1 and a
        // negative cooldown or cost becomes 0.
        cooldownTime = Math.max(0L, config.getLong("cooldown-time", DEFAULT_COOLDOWN_SECONDS));
        radius = Math.max(1, config.getInt("radius", 1000));
        minY = config.getInt("min-y", 64);
        maxY = config.getInt("max-y", 320);
        // With min-y 64 and max-y 10, both end up 64, so the search range is never inverted.
        if (maxY < minY) {
            plugin.getLogger().warning("max-y is lower than min-y in config.yml; using min-y for both.");
            maxY = minY;
        }
        // These globals must be set before readWorldSettings runs, because every world entry uses
        // radius, shape, cost, min-y, max-y and cooldown-time as its fallbacks.
        shape = WorldSettings.SearchShape.fromString(config.getString("shape", "SQUARE"));
        cost = Math.max(0.0, config.getDouble("cost", 0.0));
        cancelOnMove = config.getBoolean("cancel-on-move", true);
        safeLocationAttempts = Math.max(1, config.getInt("safe-location-attempts", 50));
        countdownTime = Math.max(0, config.getInt("countdown-time", 5));
        preloadChunks = config.getBoolean("preload-chunks", true);
        teleportMaxSearchSeconds = Math.max(1, config.getInt("teleport-max-search-seconds", 20));
        rtpguiCommandEnabled = config.getBoolean("rtpgui-command-enabled", false);
        openOnRtp = config.getBoolean("open-on-rtp", true);
        locationCacheEnabled = config.getBoolean("location-cache.enabled", false);
        locationCacheSize = Math.max(0, config.getInt("location-cache.size", 25));
        locationCacheRefillIntervalTicks = Math.max(1L, config.getLong("location-cache.refill-interval-ticks", 200L));
        biomeRtpEnabled = config.getBoolean("biome-rtp.enabled", true);
        biomeRtpGenerateChunks = config.getBoolean("biome-rtp.generate-chunks", true);
        biomeRtpAttemptsMultiplier = Math.max(1, config.getInt("biome-rtp.attempts-multiplier", 3));
        biomeRtpRadius = config.getInt("biome-rtp.radius", -1);
        teleportSound = readSoundSettings(config.getConfigurationSection("teleport-sound"), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        countdownSound = readSoundSettings(config.getConfigurationSection("countdown-sound"), Sound.BLOCK_NOTE_BLOCK_BANJO, 1.0f, 1.0f);
        countdownDisplay = readCountdownDisplay(config.getConfigurationSection("countdown-display"));
        countdownParticles = readParticleSettings(config.getConfigurationSection("particles.countdown"), Particle.PORTAL, 12, 1.1, 0.0);
        teleportParticles = readParticleSettings(config.getConfigurationSection("particles.teleport"), Particle.CLOUD, 28, 0.0, 0.6);
        blacklistedBlocks = readBlacklistedBlocks(config.getStringList("blacklisted-blocks"));
        legacyPermissionCooldowns = readLegacyCooldowns(config.getConfigurationSection("cooldown-permissions"));
        // Comes after all global reads for the reason above; moving it earlier would make world
        // fallbacks use the previous load's values or zero.
        worldSettingsByName = readWorldSettings(config.getConfigurationSection("worlds"));
        String worldName = config.getString("world", "world");
        // Bukkit.getWorld returns null when no loaded world has this name, and loading still
        // finishes, so every other field is set while targetWorld stays null.
        targetWorld = Bukkit.getWorld(worldName);
        if (targetWorld == null) {
            plugin.getLogger().severe("The world '" + worldName + "' does not exist. Please update config.yml.");
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }
    }
    /**
     * plugin.reloadConfig rereads config.yml from disk and drops in-memory values; loadConfig then
     * runs migrations and the merge again before reassigning every setting.
     */
    public void reloadConfig() {
        plugin.reloadConfig();
        loadConfig();
    }

    /**
     * Returns true only when at least one key was written into config, which tells loadConfig to
     * save the file; a missing jar resource means nothing to merge.
     */
    private boolean mergeBundledDefaults(FileConfiguration config) {
        InputStream defaultsStream = plugin.getResource("config.yml");

        if (defaultsStream == null) {
            return false;
        }
        //keep user-defined worlde, but merge defaults everywhere else
        boolean protectWorlds = config.isConfigurationSection("worlds");
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defaultsStream, StandardCharsets.UTF_8)
        );

        config.setDefaults(defaults); //in memory defaults for get methods
        return copyMissingDefaults(config, defaults, "", protectWorlds ? "worlds" : null); //copy map, writes missing
    }

    /**
     * Walks the jar defaults one level at a time, writing every key the target lacks and recursing
     * only where both sides hold a section. A user scalar in place of a default section is kept as
     * is. The result ORs together every level's result.
     */
    private boolean copyMissingDefaults(ConfigurationSection target, ConfigurationSection defaults, String path, String protectedPath) {
        boolean changed = false; //diff

        for (String key : defaults.getKeys(false)) {
            // At the root, path is blank, so key particles gives particles; one level down,
            // countdown gives particles.countdown.
            String childPath = path.isBlank() ? key : path + "." + key;

            // Matching on the key itself or on the key plus a dot skips worlds and worlds.foo but
            // not a sibling key such as worldsfoo.
            if (protectedPath != null && (childPath.equals(protectedPath) || childPath.startsWith(protectedPath + "."))) {
                continue;
            }

            // isSet, unlike contains, ignores values that come only from the defaults attached in
            // mergeBundledDefaults. Keys present only in the jar therefore still count as missing
            // and get written to disk.
            if (!target.isSet(key)) {
                // Copies the whole default value, so a missing section arrives with all of its
                // children in one step.
                target.set(key, defaults.get(key));
                changed = true;
                continue;
            }

            ConfigurationSection targetChild = target.getConfigurationSection(key); //disk
            ConfigurationSection defaultChild = defaults.getConfigurationSection(key); //jar
            if (targetChild != null && defaultChild != null) {
                changed |= copyMissingDefaults(targetChild, defaultChild, childPath, protectedPath);
            }
        }

        return changed;
    }

    /**
     * Legacy message keys go to messages.yml and are left in config.yml. A config.yml with a world
     * key but no worlds section gets one world entry built from the old top-level values, and only
     * that case saves config.yml here.
     */
    private void migrateLegacyConfig(FileConfiguration config) {
        boolean changed = false; //if any

        if (config.contains("message-prefix")) {
            migrateLegacyMessage("message-prefix", "prefix"); //oldpath, new
        }

        if (config.contains("countdown-display.title")) { //legacy messages if present
            migrateLegacyMessage("countdown-display.title", "countdown-title");
        }
        if (config.contains("countdown-display.subtitle")) {
            migrateLegacyMessage("countdown-display.subtitle", "countdown-subtitle");
        }

        // Each copied value is clamped with the same rules loadConfig uses, so a legacy radius of
        // 0 is written as 1.
        if (!config.isConfigurationSection("worlds") && config.contains("world")) { //config file created before per worlds, creates a world area
            String worldName = config.getString("world", "world");
            config.set("worlds." + worldName + ".enabled", true);
            config.set("worlds." + worldName + ".radius", Math.max(1, config.getInt("radius", 1000)));
            config.set("worlds." + worldName + ".shape", config.getString("shape", "SQUARE"));
            config.set("worlds." + worldName + ".cooldown-time", Math.max(0L, config.getLong("cooldown-time", DEFAULT_COOLDOWN_SECONDS)));
            config.set("worlds." + worldName + ".cost", Math.max(0.0, config.getDouble("cost", 0.0)));
            config.set("worlds." + worldName + ".min-y", config.getInt("min-y", 64));
            config.set("worlds." + worldName + ".max-y", config.getInt("max-y", 320));
            changed = true;
        }

        if (changed) {
            plugin.saveConfig();
        }
    }

    private static final Set<String> BUNDLED_WORLD_NAMES = Set.of("world", "world_nether", "world_the_end");

    /**
     * Runs only when worlds lists at least one non-bundled name that is loaded on this server.
     * Then each bundled name (world, world_nether, world_the_end) whose world is not loaded is
     * removed from the section, and the file is saved if any removal happened.
     */
    private void cleanupBundledWorldDefaults(FileConfiguration config) {
        ConfigurationSection worlds = config.getConfigurationSection("worlds");
        if (worlds == null) {
            return;
        }

        boolean hasRealConfiguredWorld = worlds.getKeys(false).stream()
                .anyMatch(name -> !BUNDLED_WORLD_NAMES.contains(name.toLowerCase(Locale.ROOT))
                        && Bukkit.getWorld(name) != null);
        if (!hasRealConfiguredWorld) {
            return;
        }

        boolean changed = false;
        for (String worldName : BUNDLED_WORLD_NAMES) {
            // The removal check uses the exact lowercase bundled names, so only entries spelled
            // that way are removed.
            if (worlds.contains(worldName) && Bukkit.getWorld(worldName) == null) {
                worlds.set(worldName, null);
                changed = true;
            }
        }

        if (changed) {
            plugin.saveConfig();
        }
    }

    /**
     * Writes the legacy text into messages.yml under messageKey only if that key there is missing
     * or blank, so an existing message is never overwritten. messages.yml is first created from
     * the jar if absent. A blank legacy value does nothing, and a failed save is only logged.
     */
    private void migrateLegacyMessage(String oldPath, String messageKey) {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // The false flag tells Bukkit not to replace an existing file.
            plugin.saveResource("messages.yml", false);
        }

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
     * A missing section yields an enabled sound with the fallback values. Within a section,
     * enabled defaults to true and the sound name is matched in upper case, so
     * entity_enderman_teleport matches ENTITY_ENDERMAN_TELEPORT. An unknown name is logged and the
     * fallback is kept.
     */
    private SoundSettings readSoundSettings(ConfigurationSection section, Sound fallbackSound, float fallbackVolume, float fallbackPitch) {
        if (section == null) { //backwardsc ompatability
            return new SoundSettings(true, fallbackSound, fallbackVolume, fallbackPitch);
        }

        boolean enabled = section.getBoolean("enabled", true);
        float volume = (float) section.getDouble("volume", fallbackVolume);
        float pitch = (float) section.getDouble("pitch", fallbackPitch);
        Sound type = fallbackSound;//no crash on mc update, mc removes sounds

        try {
            type = Sound.valueOf(section.getString("sound-type", fallbackSound.name()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Invalid sound type in config.yml: " + section.getString("sound-type"));
        }

        return new SoundSettings(enabled, type, volume, pitch);
    }

    /**
     * A missing section and missing keys give the same result: action bar and boss bar on, title
     * off, a green boss bar in ten segments.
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
     * A missing section, or one without enabled, turns the effect off while keeping the fallback
     * numbers. An unknown particle name is logged and the fallback type is used, and the
     * constructor then clamps count, radius and spread.
     */
    private ParticleSettings readParticleSettings(ConfigurationSection section, Particle fallbackType, int fallbackCount, double fallbackRadius, double fallbackSpread) {
        if (section == null) {
            return new ParticleSettings(false, fallbackType, fallbackCount, fallbackRadius, fallbackSpread);
        }

        Particle type = fallbackType;//no crash on mc update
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
     * Names are trimmed and upper-cased, so " stone " becomes STONE. Unknown names are logged and
     * skipped, repeats collapse into one entry, and an empty list gives an empty set.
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
     * Each first-level key becomes one entry, and a negative or non-numeric value is stored as 0.
     */
    private Map<String, Long> readLegacyCooldowns(ConfigurationSection section) {
        Map<String, Long> cooldowns = new HashMap<>();
        if (section == null) {
            return cooldowns;
        }

        for (String permission : section.getKeys(false)) {
            cooldowns.put(permission, Math.max(0L, section.getLong(permission, 0L)));
        }
        return cooldowns;
    }

    /**
     * Builds one WorldSettings per section entry and skips entries that are not sections. Every
     * unset value falls back to the global setting read earlier in loadConfig. Two names that
     * differ only in case share one lowercased key, so one replaces the other.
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
            // Each center coordinate stays null unless it is written, which lets callers tell a
            // missing center apart from a center at 0.
            Double centerX = centerSection != null && centerSection.contains("x") ? centerSection.getDouble("x") : null;
            Double centerZ = centerSection != null && centerSection.contains("z") ? centerSection.getDouble("z") : null;
            int worldMinY = worldSection.getInt("min-y", minY);
            int worldMaxY = worldSection.getInt("max-y", maxY);
            // Same rule as the global range: max-y below min-y is raised to min-y, with a warning
            // naming the world.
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
                    Math.max(0.0, worldSection.getDouble("cost", cost)),
                    worldMinY,
                    worldMaxY,
                    centerX,
                    centerZ
            ));
        }
        return worlds;
    }

    /**
     * A null, blank or unknown color returns the fallback without a warning, unlike sound and
     * particle names.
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
     * Without a cooldown-time key, the world uses the global cooldown. With one, negatives become
     * 0, and a value equal to DEFAULT_COOLDOWN_SECONDS is replaced by the global cooldown when the
     * global differs. With a global of 60, a world value of 300 gives 60, 120 gives 120, and -5
     * gives 0.
     */
    private long readWorldCooldown(ConfigurationSection worldSection) {
        if (!worldSection.contains("cooldown-time")) {
            return cooldownTime;
        }

        long worldCooldown = Math.max(0L, worldSection.getLong("cooldown-time", cooldownTime));
        if (worldCooldown == DEFAULT_COOLDOWN_SECONDS && cooldownTime != DEFAULT_COOLDOWN_SECONDS) {
            return cooldownTime;
        }
        return worldCooldown;
    }

    /**
     * The fallback for cooldown-time in loadConfig and migrateLegacyConfig, and the untouched
     * default that readWorldCooldown checks for.
     */
    private static final long DEFAULT_COOLDOWN_SECONDS = 300L;

    /**
     * Same handling as readBarColor, with SEGMENTED_10 as the fallback passed in by
     * readCountdownDisplay.
     */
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
     * May return null when the configured world was not found during the last load.
     */
    public World getTargetWorld() {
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
     * The view wraps the current set, so a view taken before a reload keeps showing the old set.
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

    /**
     * Returned exactly as configured, which may be -1 or any other negative number.
     */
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
     * Like getBlacklistedBlocks, this returns a read-only view of the map built by the last load.
     */
    public Map<String, Long> getLegacyPermissionCooldowns() {
        return Collections.unmodifiableMap(legacyPermissionCooldowns);
    }

    /**
     * A null world gives null. A listed world gives its stored entry, matched by lowercased name.
     * Any other world gets a new enabled WorldSettings built from the global values with no
     * center, created fresh on every call.
     */
    public WorldSettings getWorldSettings(World world) {
        if (world == null) {
            return null;
        }

        WorldSettings settings = worldSettingsByName.get(world.getName().toLowerCase(Locale.ROOT));
        if (settings != null) {
            return settings;
        }

        return new WorldSettings(
                world.getName(),
                true,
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
}
