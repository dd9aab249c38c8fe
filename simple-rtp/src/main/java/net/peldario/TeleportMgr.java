package net.peldario;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.peldario.shaded.net.kyori.adventure.bossbar.BossBar;
import net.peldario.shaded.net.kyori.adventure.platform.bukkit.BukkitAudiences;
import net.peldario.shaded.net.kyori.adventure.text.Component;
import net.peldario.shaded.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.peldario.shaded.net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class TeleportMgr {
    private static final int PRELOAD_RADIUS = 2; // Radius of chunks around the target location to preload
    private static final int WORLD_BORDER_PADDING = 16;
    /**
     * Each of these reflective lookups runs once, at class load. A null means the running server
     * has no such World method, and every caller checks for null before using it.
     */
    private static final Method PAPER_GET_CHUNK_ASYNC = getPaperGetChunkAtAsync(); // PaperMC async chunk loading
    private static final Method PAPER_GET_CHUNK_ASYNC_URGENT = getPaperGetChunkAtAsyncUrgent(); // PaperMC async chunk loading with urgency
    private static final Method PAPER_GET_BIOME_3D = getPaperGetBiome3D(); // (x,y,z) biome getter
    private static final Method SPIGOT_GET_BIOME_2D = getSpigotGetBiome2D(); // (x,z) biome getter
    private final JavaPlugin plugin;
    private final ConfigMgr configMgr;
    private final MessageMgr messageMgr;
    private final BukkitAudiences adventure;
    private final ProtectionMgr protection;
    /**
     * Looks up the four-argument getChunkAtAsync(x, z, generate, callback). The search and the
     * preloading take their async path only when this is non-null; otherwise they use the
     * main-thread chunk loads.
     */
    private static Method getPaperGetChunkAtAsync() {
        try {
            return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class, Consumer.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
    /**
     * Get the PaperMC urgent async chunk loading method if available.
     * @return The getChunkAtAsync method or null if not available.
     */
    private static Method getPaperGetChunkAtAsyncUrgent() {
        try {
            return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class, boolean.class, Consumer.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Get the PaperMC biome getter method if available.
     * @return The getBiome method or null if not available.
     */
    private static Method getPaperGetBiome3D() {
        try {
            return World.class.getMethod("getBiome", int.class, int.class, int.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Get the SpigotMC biome getter method for compatibility with older versions.
     * @return The getBiome method or null if not available.
     */
    private static Method getSpigotGetBiome2D() {
        try {
            return World.class.getMethod("getBiome", int.class, int.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection(); // For ActionBar compatibility with older versions
    /**
     * These per-player maps are plain HashMaps. They are read and written from main-thread
     * scheduler tasks and from the completions of the search futures.
     */
    private final Map<UUID, List<BukkitTask>> activeTeleports = new HashMap<>();
    private final Map<UUID, Location> teleportStartLocations = new HashMap<>();
    private final Map<UUID, Location> preparedLocations = new HashMap<>();
    private final Map<UUID, Boolean> locationSearchFailed = new HashMap<>();
    /**
     * Holds the id of the player's newest search. A search result is applied only while this entry
     * still holds the id that search captured, so an older or cancelled search cannot prepare a
     * location.
     */
    private final Map<UUID, Long> teleportSearchIds = new ConcurrentHashMap<>();
    private final Map<UUID, BossBar> activeBossBars = new HashMap<>();
    /**
     * The key is the world name. Each queue holds pre-searched locations that have no biome filter
     * and is filled by the refill timer.
     */
    private final Map<String, Queue<Location>> locationCache = new ConcurrentHashMap<>();

    private BukkitTask cacheRefillTask;

    // Track refill in progress per world to avoid concurrent refills that can overwrite the queue
    private final Map<String, Boolean> cacheRefillInProgress = new ConcurrentHashMap<>();

    public TeleportMgr(JavaPlugin plugin, ConfigMgr configMgr, MessageMgr messageMgr, BukkitAudiences adventure) {
        this.plugin = plugin;
        this.configMgr = configMgr;
        this.messageMgr = messageMgr;
        this.adventure = adventure;
        this.protection = new ProtectionMgr(plugin != null ? plugin.getLogger() : Logger.getLogger("Simple_RTP"));
    }

    public void setupProtection() {
        protection.setup(plugin);
    }

    /**
     * Start the location cache refilling task.
     * This task will periodically refill the location cache for all enabled worlds.
     * It only runs while players are online and refills one location per world at a time.
     */
    public void startLocationCache() {
        // The cache stays off when it is disabled or its size is zero or negative, so no timer is
        // started.
        if (!configMgr.isLocationCacheEnabled() || configMgr.getLocationCacheSize() <= 0) return;
        // Calling this again while the timer is running does nothing. restartLocationCache cancels
        // the timer and clears the cache first, so this guard lets it through.
        if (cacheRefillTask != null && !cacheRefillTask.isCancelled()) return;

        // Init queues
        for (World w : Bukkit.getWorlds()) {
            WorldSettings ws = configMgr.getWorldSettings(w);
            if (ws == null || !ws.isEnabled()) continue;
            locationCache.putIfAbsent(w.getName(), new ConcurrentLinkedQueue<>());
            cacheRefillInProgress.putIfAbsent(w.getName(), false);
        }

        // The first run comes 40 ticks (about 2 s) after start. Later runs follow the configured
        // interval, and each run adds at most one location per world.
        cacheRefillTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // With nobody online, no chunks are loaded just to fill the cache.
            if (Bukkit.getOnlinePlayers().isEmpty()) return;

            int target = configMgr.getLocationCacheSize();
            for (World w : Bukkit.getWorlds()) {
                WorldSettings ws = configMgr.getWorldSettings(w);
                if (ws == null || !ws.isEnabled()) continue;

                // Worlds that become enabled after startLocationCache still get a queue here. The
                // putIfAbsent below makes sure the flag key exists, because replace only succeeds
                // on a key that is already present.
                Queue<Location> q = locationCache.computeIfAbsent(w.getName(), k -> new ConcurrentLinkedQueue<>());
                cacheRefillInProgress.putIfAbsent(w.getName(), false);

                // Only one refill loop per world at a time
                if (q.size() >= target) continue;
                // This is an atomic claim that succeeds only when the flag is false. A second
                // timer run cannot start another refill for the same world while one is pending.
                if (!cacheRefillInProgress.replace(w.getName(), false, true)) continue;

                // The flag is released in finally, so a failed or null search still lets the next
                // timer run try again.
                refillOneCachedLocation(w).whenComplete((loc, err) -> {
                    try {
                        if (err == null && loc != null) q.add(loc);
                    } finally {
                        cacheRefillInProgress.put(w.getName(), false);
                    }
                });
            }
        }, 40L, configMgr.getLocationCacheRefillIntervalTicks());
    }

    public void restartLocationCache() {
        if (cacheRefillTask != null && !cacheRefillTask.isCancelled()) {
            cacheRefillTask.cancel();
        }
        cacheRefillTask = null;
        // Cached locations are dropped because they were found with the old settings.
        locationCache.clear();
        cacheRefillInProgress.clear();
        startLocationCache();
    }

    /**
     * Refill one cached location for the given world.
     * This method attempts to find a safe location asynchronously and returns a CompletableFuture.
     * If no safe location is found, the future completes with null.
     * It uses the configured maximum attempts for safe location search.
     */
    private CompletableFuture<Location> refillOneCachedLocation(World world) {
        CompletableFuture<Location> f = new CompletableFuture<>();
        WorldSettings ws = configMgr.getWorldSettings(world);
        if (ws == null || !ws.isEnabled()) {
            f.complete(null);
            return f;
        }
        // The area is resolved when the refill is requested, using the radius from the world
        // settings.
        SearchArea area = resolveSearchArea(world, ws.getRadius(), ws);

        // Start the search on the main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            // At least one attempt is made even when the configured count is zero or negative.
            int maxAttempts = Math.max(1, configMgr.getSafeLocationAttempts());
            findSafeLocationAsync(world, maxAttempts, area, null).whenComplete((loc, err) -> {
                if (err != null) f.complete(null);
                else f.complete(loc);
            });
        });

        return f;
    }

    public void teleportWithDelay(Player player, World world) {
        teleportWithDelay(player, world, configMgr.getRadius(), configMgr.getCountdownTime(), null, configMgr.getWorldSettings(world), () -> true);
    }

    public void teleportWithDelay(Player player, World world, int radius, int countdownDelay) {
        teleportWithDelay(player, world, radius, countdownDelay, null, configMgr.getWorldSettings(world), () -> true);
    }

    public void teleportWithDelay(Player player, World world, int radius, int countdownDelay, Biome desiredBiome) {
        teleportWithDelay(player, world, radius, countdownDelay, desiredBiome, configMgr.getWorldSettings(world), () -> true);
    }

    public void teleportWithDelay(Player player, World world, int radius, int countdownDelay, Biome desiredBiome, WorldSettings ws) {
        teleportWithDelay(player, world, radius, countdownDelay, desiredBiome, ws, () -> true);
    }

    public void teleportWithDelay(Player player, World world, int radius, int countdownDelay, Biome desiredBiome, WorldSettings ws, BooleanSupplier paymentCharger) {
        UUID playerUUID = player.getUniqueId();
        SearchArea area = resolveSearchArea(world, radius, ws);

        long queuedAt = System.currentTimeMillis(); // used for the maximum search time

        // nanoTime serves as a per-request id. The same id is captured by the search callback
        // below and compared when the search completes.
        long searchId = System.nanoTime();
        teleportSearchIds.put(playerUUID, searchId);

        // Clear any previous state
        teleportStartLocations.remove(playerUUID);
        preparedLocations.remove(playerUUID);
        locationSearchFailed.remove(playerUUID);

        // Handle existing teleports - cancel all existing tasks
        if (activeTeleports.containsKey(playerUUID)) {
            List<BukkitTask> existingTasks = activeTeleports.get(playerUUID);
            if (existingTasks != null) {
                for (BukkitTask task : existingTasks) {
                    if (task != null && !task.isCancelled()) {
                        task.cancel();
                    }
                }
            }
            activeTeleports.remove(playerUUID);
            // The old countdown's bar goes too, before the new bar takes its place in the map.
            removeBossBar(playerUUID);
        }

        // Store start location if cancel on move is enabled
        if (configMgr.isCancelOnMove()) {
            // Stored as a copy of the position at countdown start. getTeleportStartLocation
            // returns it for the move check.
            teleportStartLocations.put(playerUUID, player.getLocation().clone());
        }

        sendMessage(player, messageMgr.getPrefixedMessage("teleport-start", "seconds", String.valueOf(countdownDelay)));

        if (configMgr.isCountdownSoundEnabled()) {
            player.playSound(player.getLocation(), configMgr.getCountdownSoundType(),
                    SoundCategory.PLAYERS, configMgr.getCountdownSoundVolume(), configMgr.getCountdownSoundPitch());
        }

        // Try to use a cached location first
        if (desiredBiome == null && radius == configMgr.getWorldSettings(world).getRadius()
                && configMgr.isLocationCacheEnabled() && configMgr.getLocationCacheSize() > 0) {
            // The cache is used only when no biome and no other radius is requested, because cached
            // entries were found with the world's radius and without any biome filter.
            Queue<Location> q = locationCache.get(world.getName());
            // Entries are removed as they are taken. The loop below discards any entry that
            // protection no longer allows, and such entries are not put back.
            Location cached = q != null ? q.poll() : null;

            // Skip cached locations that are no longer allowed by protection
            while (cached != null && !protection.isAllowed(cached)) {
                cached = q.poll();
            }

            if (cached != null) {
                preparedLocations.put(playerUUID, cached);
                if (configMgr.isPreloadChunks()) { // Preload the chunks around the location for smoother teleport
                    // Shifting by 4 turns a block coordinate into a chunk coordinate and rounds
                    // toward negative infinity: 17 gives 1, and -1 gives -1.
                    int chunkX = cached.getBlockX() >> 4;
                    int chunkZ = cached.getBlockZ() >> 4;
                    preloadChunksAround(world, chunkX, chunkZ);
                }
            }
        }

        // fallback when no cached location is available
        if (!preparedLocations.containsKey(playerUUID)) {
            // An offline player leaves here, before any countdown task or boss bar is created.
            if (!player.isOnline()) return;
            // Will try to find a safe location until reached the maximum attempts, or BIOME is found
            int maxAttempts = Math.max(1, configMgr.getSafeLocationAttempts());
            if (desiredBiome != null) {
                // Biome searches get more attempts. For example, 10 attempts with a multiplier of
                // 3 gives 30.
                maxAttempts = Math.max(1, maxAttempts * configMgr.getBiomeRtpAttemptsMultiplier());
            }

            int finalMaxAttempts = maxAttempts;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return; // From now on we will check for online players to make sure they are online anyway
                findSafeLocationAsync(world, finalMaxAttempts, area, desiredBiome).thenAccept(location -> {
                    if (!player.isOnline()) return;
                    // The result is ignored if cancelTeleport cleared the id or a newer
                    // teleportWithDelay call replaced it.
                    if (!teleportSearchIds.containsKey(playerUUID) || teleportSearchIds.get(playerUUID) != searchId) return;

                    if (location == null) {
                        locationSearchFailed.put(playerUUID, true);
                        cancelTeleport(playerUUID);
                        sendMessage(player, messageMgr.getPrefixedMessage("teleport-failed"));
                        return;
                    }

                    int chunkX = location.getBlockX() >> 4;
                    int chunkZ = location.getBlockZ() >> 4;
                    preparedLocations.put(playerUUID, location);
                    locationSearchFailed.remove(playerUUID);

                    if (configMgr.isPreloadChunks()) preloadChunksAround(world, chunkX, chunkZ);
                });
            });
        }

        /*
         * The countdownTask runs every 5 ticks and updates the countdown display,
         * e.g., ActionBar, BossBar, and selected effects like particles and TitleMessages.
         * The decrementTask runs every second to decrement the countdown and Effects like Sounds.
         */
        int[] currentDelay = {countdownDelay};
        // Cycles 0, 1, 2 on each 5-tick run, so the dots advance four times per second.
        int[] dotAnimation = {0}; // 0, 1, 2 for ".", "..", "..."

        List<BukkitTask> tasks = new ArrayList<>();

        // Create BossBar immediately
        BossBar bossBar = createBossBar(player, countdownDelay);

        // Runs every 5 ticks, starting on the next tick. It only shows feedback while seconds
        // remain. After that it polls each run for the prepared location or for a failure.
        BukkitTask countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                cancelTeleport(playerUUID);
                return;
            }

            if (currentDelay[0] > 0) {
                updateCountdownFeedback(player, bossBar, currentDelay[0], countdownDelay);
                sendActionBar(player, getCountdownActionBarText(currentDelay[0], dotAnimation[0]));
                dotAnimation[0] = (dotAnimation[0] + 1) % 3;
                spawnCountdownParticles(player, currentDelay[0]);
            } else {
                // The countdown can reach zero before the search finishes, so this branch runs
                // again every 5 ticks until a location, a failure or the timeout arrives.
                Location preparedLocation = preparedLocations.get(playerUUID);
                boolean failed = locationSearchFailed.containsKey(playerUUID);

                if (failed) {
                    cancelTeleport(playerUUID);
                    sendMessage(player, messageMgr.getPrefixedMessage("teleport-failed"));
                    return;
                }

                if (preparedLocation == null) {
                    // Still searching for a safe location
                    sendActionBar(player, messageMgr.getMessageComponent("teleport-preparing"));

                    // The time limit is measured from when the request was queued, so it includes
                    // the countdown. With 30 max search seconds and a 5 s countdown, the wait
                    // after zero is about 25 s.
                    long elapsed = System.currentTimeMillis() - queuedAt;
                    long maxMs = configMgr.getTeleportMaxSearchSeconds() * 1000L;
                    if (elapsed >= maxMs) {
                        cancelTeleport(playerUUID);
                        sendMessage(player, messageMgr.getPrefixedMessage("teleport-failed"));
                    }
                    return;
                }

                sendActionBar(player, messageMgr.getMessageComponent("teleporting-now"));
                // Cancelling first stops both timers, so this branch runs only once.
                // preparedLocation was already read into a local, so clearing the maps here does
                // not affect the teleport.
                cancelTeleport(playerUUID);
                preparedLocations.remove(playerUUID);
                teleportStartLocations.remove(playerUUID);
                locationSearchFailed.remove(playerUUID);
                performTeleport(player, preparedLocation, paymentCharger);
            }
        }, 0L, 5L);

        // The first decrement comes after 20 ticks, so a countdown of N takes about N seconds. The
        // countdown sound plays once per second, alongside the one played at the start.
        BukkitTask decrementTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                cancelTeleport(playerUUID);
                locationSearchFailed.remove(playerUUID);
                return;
            }

            if (currentDelay[0] > 0) {
                if (configMgr.isCountdownSoundEnabled()) {
                    player.playSound(player.getLocation(), configMgr.getCountdownSoundType(),
                            SoundCategory.PLAYERS, configMgr.getCountdownSoundVolume(), configMgr.getCountdownSoundPitch());
                }
                // This stops at zero. From then on the countdown task handles the finish.
                currentDelay[0]--;
            }
        }, 20L, 20L);

        tasks.add(countdownTask);
        tasks.add(decrementTask);
        // Both tasks are registered before either can run, because scheduled tasks start no
        // earlier than the next tick.
        activeTeleports.put(playerUUID, tasks);

        if (bossBar != null) activeBossBars.put(playerUUID, bossBar);
    }

    private void preloadChunksAround(World world, int cx, int cz) {
        // Paper async chunk loading (less heavy than runTask on main thread for each chunk run)
        if (PAPER_GET_CHUNK_ASYNC != null) {
            // With PRELOAD_RADIUS 2 this covers a 5×5 square of chunks, 25 in all, centred on the
            // target chunk.
            for (int x = -PRELOAD_RADIUS; x <= PRELOAD_RADIUS; x++) {
                for (int z = -PRELOAD_RADIUS; z <= PRELOAD_RADIUS; z++) {
                    int chunkX = cx + x;
                    int chunkZ = cz + z;
                    if (world.isChunkLoaded(chunkX, chunkZ)) continue;

                    try {
                        // Fire-and-forget: the chunk is requested with generation enabled, and the
                        // loaded chunk is not used here.
                        PAPER_GET_CHUNK_ASYNC.invoke(
                                world,
                                chunkX,
                                chunkZ,
                                true, // generate
                                (Consumer<Chunk>) chunk -> {
                                    // Nothing to do; the load request itself is what matters
                                }
                        );
                    } catch (Exception ignored) {
                        // Safety net if Paper behavior/API changes
                    }
                }
            }
            return;
        }

        // Fallback for Spigot: stagger chunk loads across ticks, one chunk per tick
        List<int[]> needed = new ArrayList<>();
        // Only chunks that are not loaded yet are queued. The list index becomes the delay in
        // ticks, so loading is spread out to one chunk per tick.
        for (int x = -PRELOAD_RADIUS; x <= PRELOAD_RADIUS; x++) {
            for (int z = -PRELOAD_RADIUS; z <= PRELOAD_RADIUS; z++) {
                int chunkX = cx + x;
                int chunkZ = cz + z;
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    needed.add(new int[]{chunkX, chunkZ});
                }
            }
        }

        for (int i = 0; i < needed.size(); i++) {
            int[] cc = needed.get(i);

            // Each chunk's load state is checked again when the task runs, since it may have
            // loaded in the meantime.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!world.isChunkLoaded(cc[0], cc[1])) {
                    world.getChunkAt(cc[0], cc[1]).load();
                }
            }, i);
        }
    }

    /**
     * Find a safe location asynchronously by checking random positions within the specified area.
     * @return CompletableFuture containing a safe Location or null if none found.
     */
    private CompletableFuture<Location> findSafeLocationAsync(World world, int maxAttempts, SearchArea area, Biome desiredBiome) {
        // Completes with a location, or with null once the attempts run out. With the Paper async
        // loader present, random candidates are filtered and their chunks loaded asynchronously,
        // several at a time, and loaded chunks are checked in small batches on the main thread.
        // Otherwise a single candidate is tried per step until one succeeds or maxAttempts is used
        // up.
        CompletableFuture<Location> future = new CompletableFuture<>();
        if (maxAttempts <= 0 || world == null || area == null || !area.isValid()) {
            future.complete(null);
            return future;
        }

        // Every loop and callback checks this flag first. Only the compareAndSet winner completes
        // the future.
        AtomicBoolean done = new AtomicBoolean(false); // prevent double completion (queue + fallback)

        // Paper async chunk loading (way less heavy!)
        if (PAPER_GET_CHUNK_ASYNC != null) {
            // For biome RTP, generating chunks improves the chances to get the desired biome
            final boolean generate = desiredBiome == null || configMgr.isBiomeRtpGenerateChunks();

            // This many chunk loads may be outstanding at once. The limit is one higher for biome
            // searches, because their candidates are already biome-matched.
            final int MAX_LOADS_IN_FLIGHT = desiredBiome != null ? 5 : 4;

            AtomicInteger chunkAttempts = new AtomicInteger(0); // number of chunk load requests
            AtomicInteger candidateAttempts = new AtomicInteger(0); // the loops that tries to find a random candidate
            AtomicInteger inFlightLoads = new AtomicInteger(0); // loads in flight (so we don't exceed the limit)

            // Caps the random candidates drawn, counting biome mismatches, which use no chunk
            // load. For example, 10 attempts allows 100 candidates, or 200 for a biome search.
            int maxCandidateAttempts = maxAttempts * (desiredBiome != null ? 20 : 10);

            // Ensures only one top-up pass is scheduled at a time
            AtomicBoolean refillTickScheduled = new AtomicBoolean(false);

            final Runnable[] requestMoreLoads = new Runnable[1]; // holder so the lambdas can reference the runnable itself

            // Queue loaded chunks and process them over multiple main-thread ticks (prevents big tick drops)
            final class LoadedChunkCandidate {
                final int x, z;
                final Chunk chunk;
                LoadedChunkCandidate(int x, int z, Chunk chunk) {
                    this.x = x; this.z = z; this.chunk = chunk;
                }
            }

            final ConcurrentLinkedQueue<LoadedChunkCandidate> loadedQueue = new ConcurrentLinkedQueue<>(); // the queue that holds the loaded chunks
            final AtomicBoolean batchScheduled = new AtomicBoolean(false); // prevents a new batch (tick) from being scheduled while one is running
            final Runnable[] drainLoop = new Runnable[1]; // holder so the lambdas can reference the runnable itself

            // Runs on the main thread. It checks queued loaded chunks until it finds a location,
            // checks its per-tick limit of 28 (26 for biome) candidates, runs past its time
            // budget, or empties the queue.
            drainLoop[0] = () -> {
                // Allow this batch to be scheduled again
                batchScheduled.set(false);
                // The flag was cleared first, so a load callback arriving during this batch can
                // schedule the next one.
                if (done.get()) return;

                // 4,000,000 ns is a 4 ms budget per batch, out of a 50 ms tick.
                long deadline = System.nanoTime() + 4_000_000L;
                // Maximum candidates checked per batch
                final int MAX_PER_BATCH = desiredBiome != null ? 26 : 28;

                int processed = 0;
                while (true) {
                    if (done.get()) return;

                    // Limit the number of candidates per batch
                    if (processed++ >= MAX_PER_BATCH) break;

                    // Budget end
                    if (System.nanoTime() > deadline) break;

                    // Limits are checked before polling, so at most MAX_PER_BATCH candidates are
                    // taken per batch and none is taken that this batch cannot check.
                    LoadedChunkCandidate cand = loadedQueue.poll();
                    if (cand == null) break;

                    Location loc = computeSafeLocationInLoadedChunk(world, cand.x, cand.z, cand.chunk, area, desiredBiome, desiredBiome != null);
                    if (loc != null) {
                        // The last argument tells the check to skip the biome lookup when
                        // requestMoreLoads already matched the biome.
                        if (done.compareAndSet(false, true)) future.complete(loc);
                        return;
                    }
                }

                // If more loaded chunks are waiting, continue with another batch on the next tick
                if (done.get()) return;
                // Leftover candidates continue on the next tick instead of extending this one.
                if (!loadedQueue.isEmpty()) {
                    if (batchScheduled.compareAndSet(false, true)) {
                        Bukkit.getScheduler().runTask(plugin, drainLoop[0]);
                    }
                    return;
                }

                // Loaded queue is empty: request more loads
                // Not too much but enough to keep the pipeline running
                if (loadedQueue.isEmpty() && inFlightLoads.get() == 0) {
                    // Null is returned only when nothing is queued, no load is in flight, and an
                    // attempt limit is reached. A load still in flight will schedule another batch
                    // when its callback runs.
                    if (chunkAttempts.get() >= maxAttempts || candidateAttempts.get() >= maxCandidateAttempts) {
                        if (done.compareAndSet(false, true)) future.complete(null);
                    } else {
                        // Only schedule ONE refill per batch, not per completion!
                        if (refillTickScheduled.compareAndSet(false, true)) {
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                refillTickScheduled.set(false);
                                requestMoreLoads[0].run();
                            });
                        }
                    }
                }
            };

            // Keep up to MAX_LOADS_IN_FLIGHT async loads outstanding
            requestMoreLoads[0] = () -> {
                // Draws candidates and starts async loads until the in-flight limit, an attempt
                // limit or the per-pass safety count stops it.
                if (done.get()) return;

                // Safety valve: prevent crazy bursts if something weird happens
                int safety = 0;

                while (true) {
                    if (done.get()) return;
                    if (inFlightLoads.get() >= MAX_LOADS_IN_FLIGHT) break; // we hit the in-flight limit
                    if (chunkAttempts.get() >= maxAttempts) break; // we hit chunk-attempt limit
                    if (candidateAttempts.get() >= maxCandidateAttempts) break; // we hit candidate-attempt limit
                    // Allows at most 12 iterations per pass, or 15 for a biome search. A run of
                    // biome mismatches therefore ends the pass instead of spinning within one
                    // tick.
                    if (safety++ >= MAX_LOADS_IN_FLIGHT * 3) break; // safety valve

                    // Find a candidate (cheap, no chunk load)
                    candidateAttempts.incrementAndGet();

                    // One point gives both coordinates, so a circle's x and z belong together.
                    int[] point = area.randomPoint();
                    int x = point[0];
                    int z = point[1];

                    // Biome candidates are filtered before any chunk load, so a mismatch uses only
                    // a candidate attempt.
                    if (desiredBiome != null) {
                        Biome biome = getBiomeAtXZCompat(world, x, z);
                        if (biome == null || biome != desiredBiome) continue; // not the right biome, try again
                    }

                    int cx = x >> 4; // block X to chunk X
                    int cz = z >> 4; // block Z to chunk Z

                    // The counter is claimed atomically and checked afterwards, so at most
                    // maxAttempts loads are ever requested.
                    int attempt = chunkAttempts.getAndIncrement();
                    if (attempt >= maxAttempts) break; // we hit the chunk-attempt limit (side effect protection)

                    Consumer<Chunk> onLoadedCb = (Chunk chunk) -> {
                        if (done.get()) return;

                        if (chunk != null && chunk.isLoaded()) {
                            // The candidate is queued before the in-flight count drops. The drain
                            // loop therefore never sees an empty queue and zero loads in flight
                            // while a loaded chunk is still waiting.
                            loadedQueue.add(new LoadedChunkCandidate(x, z, chunk));
                        }

                        // The count drops whether or not the chunk loaded, so a failed load still
                        // frees a slot.
                        inFlightLoads.decrementAndGet();

                        // Start chunk-processing on main thread if not already scheduled
                        if (!done.get() && batchScheduled.compareAndSet(false, true)) {
                            Bukkit.getScheduler().runTask(plugin, drainLoop[0]);
                        }

                        // Schedule a single top-up pass, not one per completion
                        if (!done.get() && refillTickScheduled.compareAndSet(false, true)) {
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                refillTickScheduled.set(false);
                                requestMoreLoads[0].run();
                            });
                        }
                    };

                    try {
                        // Counted before the call, so a callback that runs immediately cannot push
                        // the counter below zero.
                        inFlightLoads.incrementAndGet();
                        if (PAPER_GET_CHUNK_ASYNC_URGENT != null) {
                            // Uses the overload with an extra boolean, here false, when the server
                            // has it. Otherwise the four-argument variant is used.
                            PAPER_GET_CHUNK_ASYNC_URGENT.invoke(world, cx, cz, generate, false, onLoadedCb);
                        } else {
                            PAPER_GET_CHUNK_ASYNC.invoke(world, cx, cz, generate, onLoadedCb);
                        }
                    } catch (Exception ignored) {
                        // If schedule fails, decrement the counter (prevents the wait-forever)
                        inFlightLoads.decrementAndGet();
                    }
                }

                // Just in case requestMoreLoads stopped earlier (in-flight 0 etc.)
                if (!done.get() && inFlightLoads.get() == 0
                        && chunkAttempts.get() < maxAttempts
                        && candidateAttempts.get() < maxCandidateAttempts) {
                    // Covers a pass that ended with nothing in flight, for example when every
                    // candidate missed the biome. Without a new pass, no callback would ever
                    // schedule more work.
                    if (refillTickScheduled.compareAndSet(false, true)) {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            refillTickScheduled.set(false);
                            requestMoreLoads[0].run();
                        });
                    }
                } else if (inFlightLoads.get() == 0 && loadedQueue.isEmpty() && done.compareAndSet(false, true)) {
                    // The attempts are used up with nothing loading or queued, for example when no
                    // candidate had the biome, so no drain would ever end the search.
                    future.complete(null);
                }
            };

            // Start the pipeline with a single main-thread task
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Allow an initial batch to be scheduled immediately
                if (batchScheduled.compareAndSet(false, true)) {
                    // The first drain finds an empty queue and simply returns, because loads are
                    // still in flight. It also marks the batch flag so the pipeline is running.
                    Bukkit.getScheduler().runTask(plugin, drainLoop[0]);
                }
                requestMoreLoads[0].run();
            });
            return future;
        }

        // Fallback for non-Paper servers (keep it non-spammy)
        final Runnable[] step = new Runnable[1];
        // Counts chunk loads in this path. Each failed candidate schedules the next step, so only
        // one chunk is handled at a time.
        final int[] attempts = new int[]{0};

        step[0] = new Runnable() {
            @Override
            public void run() {
                if (done.get()) return;

                if (attempts[0] >= maxAttempts) {
                    if (done.compareAndSet(false, true)) future.complete(null);
                    return;
                }
                attempts[0]++;

                int[] point = area.randomPoint();
                int x = point[0];
                int z = point[1];
                int cx = x >> 4, cz = z >> 4;

                Consumer<Chunk> onLoaded = (Chunk loadedChunk) -> {
                    if (done.get()) return;

                    // The biome is checked here, after the load, because this path picks
                    // candidates without a biome filter.
                    Location loc = computeSafeLocationInLoadedChunk(world, x, z, loadedChunk, area, desiredBiome, false);
                    if (loc != null) {
                        if (done.compareAndSet(false, true)) future.complete(loc);
                        return;
                    }
                    // The next attempt goes to a new task instead of recursing on the same stack.
                    Bukkit.getScheduler().runTask(plugin, step[0]);
                };

                // Load the chunk on the main thread one tick later
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (done.get()) return;
                    // This is a synchronous load on the main thread, done one tick after the
                    // attempt is picked.
                    Chunk ch = world.getChunkAt(cx, cz);
                    if (!ch.isLoaded()) ch.load();
                    onLoaded.accept(ch);
                }, 1L);
            }
        };

        Bukkit.getScheduler().runTask(plugin, step[0]);
        return future;
    }

    /**
     * Resolve the search area based on world settings and optional radius override.
     * @return SearchArea object or null if the world is null.
     */
    private SearchArea resolveSearchArea(World world, int radiusOverride, WorldSettings ws) {
        // A null world gives a null area. findSafeLocationAsync then completes with null.
        if (world == null) return null;

        if (ws == null) ws = configMgr.getWorldSettings(world);

        Location center = ws.resolveCenter(world);
        if (center == null) center = world.getSpawnLocation();

        WorldBorder worldBorder = world.getWorldBorder();
        if (worldBorder != null) {
            // Keeps the radius 16 blocks inside the border. For example, a border size of 10000
            // gives 4984, so a radius of 6000 is clamped to 4984, less the center's distance from
            // the border's center on either axis.
            double safeRadius = (worldBorder.getSize() / 2.0) - WORLD_BORDER_PADDING;
            if (safeRadius > 0) {
                // Radius is at least 1, so SearchArea.isValid accepts it and randomPoint gets a
                // non-empty range.
                int effectiveRadius = Math.max(1, radiusOverride);
                Location borderCenter = worldBorder.getCenter();
                double offset = Math.max(Math.abs(center.getX() - borderCenter.getX()), Math.abs(center.getZ() - borderCenter.getZ()));
                double clampedRadius = Math.min(effectiveRadius, Math.max(1, safeRadius - offset));
                return new SearchArea(center.getX(), center.getZ(), clampedRadius, ws.getShape(), ws.resolveMinY(world), ws.resolveMaxY(world));
            }
        }

        // Used when the border is 32 blocks wide or less, because then the padded radius is not
        // positive.
        return new SearchArea(center.getX(), center.getZ(), Math.max(1, radiusOverride), ws.getShape(), ws.resolveMinY(world), ws.resolveMaxY(world));
    }

    /**
     * This version assumes the chunk is ALREADY loaded (no chunk loads here).
     */
    private Location computeSafeLocationInLoadedChunk(World world, int x, int z, Chunk chunk, SearchArea area, Biome desiredBiome, boolean biomeAlreadyVerified) {
        try {
            // No chunk is loaded here. An unloaded chunk counts as a miss.
            if (chunk == null || !chunk.isLoaded()) return null;

            if (world.getEnvironment() == World.Environment.NETHER) {
                // The Nether gets a vertical scan instead of the highest-block lookup, which there
                // would land on the roof.
                Location loc = findSafeNetherLocationLoaded(world, x, z, chunk, area);
                if (loc == null) return null;

                if (desiredBiome != null && !biomeAlreadyVerified) {
                    Biome actual = getBiomeAtXZCompat(world, x, z);
                    if (actual == null || actual != desiredBiome) return null;
                }

                return protection.isAllowed(loc) ? loc : null;
            }

            if (desiredBiome != null && !biomeAlreadyVerified) {
                Biome actual = getBiomeAtXZCompat(world, x, z);
                if (actual == null || actual != desiredBiome) return null;
            }

            // A surface at the very bottom, or within 2 blocks of the build limit, is rejected.
            int groundY = world.getHighestBlockYAt(x, z);
            if (groundY <= 1 || groundY >= world.getMaxHeight() - 2) return null;

            int MAX_DOWN_STEPS = 6;
            // Capped at maxY - 1 so the player's feet (y + 1) stay within maxY.
            int start = Math.min(groundY, area.maxY - 1);
            int end = area.minY - 1;
            if (start < end) return null;

            // Scans at most 7 ground heights below the surface. For example, groundY 70 with maxY
            // 320 and minY -64 checks ground y 70 down to 64, with feet at 71 down to 65.
            int minY = Math.max(end, start - MAX_DOWN_STEPS);

            for (int y = start; y >= minY; y--) {
                // y is the ground block. The player stands one block above it.
                int playerY = y + 1;
                if (!area.isYAllowed(playerY)) continue;

                Location candidate = new Location(world, x + 0.5, playerY, z + 0.5);
                if (!isBasicSafe(candidate)) continue;
                if (!protection.isAllowed(candidate)) continue;

                return candidate;
            }

            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Get the biome at the specified X and Z coordinates.
     * @return Biome at the specified location or null if not found.
     */
    private Biome getBiomeAtXZCompat(World world, int x, int z) {
        try {
            // Tries the (x, z) getter first, then the (x, y, z) getter at sea level, then a direct
            // call. Any exception also falls back to the direct call, and returns null if that
            // fails too.
            if (SPIGOT_GET_BIOME_2D != null) {
                return (Biome) SPIGOT_GET_BIOME_2D.invoke(world, x, z);
            }
            if (PAPER_GET_BIOME_3D != null) {
                int y = world.getSeaLevel();
                return (Biome) PAPER_GET_BIOME_3D.invoke(world, x, y, z);
            }
            return world.getBiome(x, z);
        } catch (Exception ignored) {
            try {
                return world.getBiome(x, z); // fallback
            } catch (Exception ignored2) {
                return null;
            }
        }
    }

    private Location findSafeNetherLocationLoaded(World world, int x, int z, Chunk chunk, SearchArea area) {
        // Number of Y levels in the area. For minY 32 and maxY 120 that is 89, so startY is
        // between 32 and 120.
        int spanned = Math.max(1, area.maxY - area.minY + 1);
        int startY = area.minY + new Random().nextInt(spanned);

        // A single Location is moved along Y during the scan. The match is cloned so the caller
        // gets its own instance.
        Location test = new Location(world, x + 0.5, 0, z + 0.5);

        // Scans up from a random start, then down below it. The last loop scans the whole range
        // from the top.
        for (int y = startY; y <= area.maxY; y++) {
            test.setY(y);
            if (isBasicSafe(test)) return test.clone();
        }
        for (int y = startY - 1; y >= area.minY; y--) {
            test.setY(y);
            if (isBasicSafe(test)) return test.clone();
        }
        for (int y = area.maxY; y >= area.minY; y--) {
            test.setY(y);
            if (isBasicSafe(test)) return test.clone();
        }

        return null;
    }

    /**
     * Check if the given location is safe for a player to stand on.
     * It requires a solid block below and free space at feet and head, and ensures that there are no dangerous blocks like lava or fire.
     */
    private boolean isBasicSafe(Location loc) {
        // Checks the feet block (y), the ground below (y - 1) and the head block (y + 1). Any
        // exception counts as unsafe.
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        World world = loc.getWorld();
        if (world == null) return false;

        try {
            Block feet = world.getBlockAt(x, y, z);
            Block ground = world.getBlockAt(x, y - 1, z);
            Block head = world.getBlockAt(x, y + 1, z);

            if (feet.getType().isSolid()) return false;
            if (head.getType().isSolid()) return false;
            if (!ground.getType().isSolid()) return false;

            if (feet.isLiquid() || head.isLiquid() || ground.isLiquid()) return false;

            switch (ground.getType()) {
                case LAVA, WATER, MAGMA_BLOCK, CACTUS -> {
                    return false;
                }
                default -> {}
            }

            switch (feet.getType()) {
                case LAVA, WATER, FIRE, SOUL_FIRE -> {
                    return false;
                }
                default -> {}
            }

            switch (head.getType()) {
                case LAVA, WATER, FIRE, SOUL_FIRE -> {
                    return false;
                }
                default -> {}
            }

            // Blacklisted materials are rejected in any of the three blocks.
            if (configMgr.getBlacklistedBlocks() != null && !configMgr.getBlacklistedBlocks().isEmpty()) {
                if (configMgr.getBlacklistedBlocks().contains(feet.getType()) ||
                        configMgr.getBlacklistedBlocks().contains(ground.getType()) ||
                        configMgr.getBlacklistedBlocks().contains(head.getType())) {
                    return false;
                }
            }

            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Play the teleport sound at the specified location.
     * The sound type, volume, and pitch are configurable.
     */
    private void playTeleportSound(Location location) {
        location.getWorld().playSound(location,
                configMgr.getTeleportSoundType(),
                SoundCategory.PLAYERS,
                configMgr.getTeleportSoundVolume(),
                configMgr.getTeleportSoundPitch());
    }

    /**
     * Perform the teleportation of the player to the specified location.
     * It checks if the location is protected, teleports the player, charges payment if necessary,
     * Gives effects like teleport sound, particles, message, and title, and sends a success message.
     */
    private void performTeleport(Player player, Location location, BooleanSupplier paymentCharger) {
        // Protection is checked again at teleport time, because the location may have come from
        // the cache or been found before the countdown ended.
        if (!protection.isAllowed(location)) {
            sendMessage(player, messageMgr.getPrefixedMessage("teleport-protected"));
            return;
        }

        // Ensure the destination chunk is loaded before teleporting (non-Paper correctness)
        World w = location.getWorld();
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        // This is a synchronous load of the destination chunk if it is not loaded yet.
        if (!w.isChunkLoaded(cx, cz)) {
            w.getChunkAt(cx, cz).load();
        }

        if (!player.teleport(location)) {
            sendMessage(player, messageMgr.getPrefixedMessage("teleport-failed"));
            return;
        }
        // Payment is charged only after the teleport succeeded, so a refused teleport charges
        // nothing.
        if (!paymentCharger.getAsBoolean()) {
            sendMessage(player, messageMgr.getPrefixedMessage("payment-failed"));
            return;
        }

        // Effects run 2 ticks later and use the player's actual position after the teleport.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            Location afterLoc = player.getLocation();

            if (configMgr.isTeleportSoundEnabled()) {
                playTeleportSound(afterLoc);
            }
            spawnTeleportParticles(afterLoc);
            sendTeleportMessage(player);
            showTeleportTitle(player);
        }, 2L);
    }

    /**
     * Send a success teleport message to the player.
     * This message is prefixed with the configured prefix.
     */
    private void sendTeleportMessage(Player player) {
        sendMessage(player, messageMgr.getPrefixedMessage("teleport-success"));
    }

    /**
     * Display a teleport title to the player.
     */
    private void showTeleportTitle(Player player) {
        int x = player.getLocation().getBlockX();
        int z = player.getLocation().getBlockZ();
        Component title = messageMgr.getMessageComponent("teleport-title");
        Component subtitle = messageMgr.getMessageComponent("teleport-subtitle", "x", String.valueOf(x), "z", String.valueOf(z));
        // These are tick counts. sendTitle converts them at 50 ms per tick: 500 ms fade in, 3.5 s
        // stay, 1 s fade out.
        sendTitle(player, title, subtitle, 10, 70, 20);
    }

    // More modern way to send messages using Adventure API
    private void sendMessage(Player player, Component message) {
        adventure.player(player).sendMessage(message);
    }

    private void sendTitle(Player player, Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {
        adventure.player(player).showTitle(Title.title(
                title,
                subtitle,
                Title.Times.times(
                        Duration.ofMillis(fadeIn * 50L),
                        Duration.ofMillis(stay * 50L),
                        Duration.ofMillis(fadeOut * 50L)
                )
        ));
    }

    private void sendActionBar(Player player, Component message) {
        // The same text is also sent through the Spigot chat API. The legacy serializer turns it
        // into section-code text.
        adventure.player(player).sendActionBar(message);

        // Fallback for servers not using Paper
        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(legacySerializer.serialize(message))
        );
    }

    private BossBar createBossBar(Player player, int countdownDelay) {
        if (!configMgr.getCountdownDisplay().isBossBarEnabled()) {
            return null;
        }

        BossBar bossBar = BossBar.bossBar(
                getCountdownBossBarText(countdownDelay),
                1.0f,
                toAdventureColor(configMgr.getCountdownDisplay().getBossBarColor()),
                toAdventureOverlay(configMgr.getCountdownDisplay().getBossBarStyle())
        );

        adventure.player(player).showBossBar(bossBar);
        return bossBar;
    }

    private void updateCountdownFeedback(Player player, BossBar bossBar, int currentDelay, int initialDelay) {
        if (configMgr.getCountdownDisplay().isTitleEnabled()) {
            Component title = messageMgr.getMessageComponent("countdown-title", "seconds", String.valueOf(currentDelay));
            Component subtitle = messageMgr.getMessageComponent("countdown-subtitle", "seconds", String.valueOf(currentDelay));
            // Shows for 20 ticks and fades in 5. It is refreshed every 5 ticks, so it stays on
            // screen while seconds remain.
            sendTitle(player, title, subtitle, 0, 20, 5);
        }

        if (bossBar != null) {
            bossBar.name(getCountdownBossBarText(currentDelay));
            // The bar fills in proportion to the remaining seconds, for example 3 of 5 gives 0.6.
            // A countdown of zero or less shows a full bar.
            float progress = initialDelay <= 0 ? 1.0f : Math.max(0.0f, Math.min(1.0f, currentDelay / (float) initialDelay));
            bossBar.progress(progress);
        }
    }

    private void spawnCountdownParticles(Player player, int currentDelay) {
        ConfigMgr.ParticleSettings settings = configMgr.getCountdownParticles();
        if (!settings.isEnabled()) {
            return;
        }

        // -- The particles will be spawned around the player's feet, in a circular pattern --
        // The pattern will rotate a bit, so it looks animated
        // The radius of the circle can be configured
        // The number of particles and their type can also be configured

        Location base = player.getLocation().clone().add(0, 0.2, 0);
        double radius = settings.getRadius();
        // At least 6 points. For example, a count of 12 gives 12 points of 2 particles each.
        // Counts below 6 still give 1 per point.
        int points = Math.max(6, settings.getCount());
        int amountPerPoint = Math.max(1, settings.getCount() / 6);

        // Slight phase animation based on current countdown and time
        double phase = (System.currentTimeMillis() / 150.0) + currentDelay;
        // The phase moves 1 radian every 150 ms, so the ring bobs up and down by up to 0.15
        // blocks.
        double waveHeight = Math.sin(phase) * 0.15;

        for (int i = 0; i < points; i++) {
            // Each countdown second rotates the ring by 0.2 rad, which makes it look animated.
            double angle = ((Math.PI * 2.0) / points) * i + (currentDelay * 0.2);
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            Location particleLoc = base.clone().add(offsetX, 0.25 + waveHeight, offsetZ);
            player.spawnParticle(
                    settings.getType(),
                    particleLoc,
                    amountPerPoint,
                    settings.getSpread(),
                    0.08,
                    settings.getSpread(),
                    0.01
            );
        }
    }

    private void spawnTeleportParticles(Location location) {
        ConfigMgr.ParticleSettings settings = configMgr.getTeleportParticles();
        if (!settings.isEnabled() || location.getWorld() == null) {
            return;
        }

        // Particles will be spawned at the teleport location, with a burst effect
        Location center = location.clone().add(0, 1.0, 0);
        World world = location.getWorld();

        // Emit in the world
        world.spawnParticle(
                settings.getType(),
                center,
                settings.getCount(),
                settings.getSpread(),
                settings.getSpread(),
                settings.getSpread(),
                0.03
        );

        // Emit for nearby players in range
        if (location.getWorld() != null) {
            for (Player nearby : world.getPlayers()) {
                // 64 * 64 = 4096 is the squared distance for 64 blocks, which avoids a square
                // root.
                if (nearby.getWorld().equals(world) && nearby.getLocation().distanceSquared(location) <= 64 * 64) {
                    nearby.spawnParticle(
                            settings.getType(),
                            center,
                            settings.getCount(),
                            settings.getSpread(),
                            settings.getSpread(),
                            settings.getSpread(),
                            0.03
                    );
                }
            }
        }
    }

    private void removeBossBar(UUID playerUUID) {
        BossBar bossBar = activeBossBars.remove(playerUUID);
        if (bossBar != null) {
            Player player = Bukkit.getPlayer(playerUUID);
            if (player != null) {
                adventure.player(player).hideBossBar(bossBar);
            }
        }
    }

    public void cancelTeleport(UUID playerUUID) {
        if (activeTeleports.containsKey(playerUUID)) {
            List<BukkitTask> tasks = activeTeleports.get(playerUUID);
            if (tasks != null) {
                for (BukkitTask task : tasks) {
                    if (task != null && !task.isCancelled()) {
                        task.cancel();
                    }
                }
            }
            activeTeleports.remove(playerUUID);
        }

        // Clear cached data
        teleportStartLocations.remove(playerUUID);
        preparedLocations.remove(playerUUID);
        locationSearchFailed.remove(playerUUID);
        // Removing the search id makes a search that is still running drop its result when it
        // completes.
        teleportSearchIds.remove(playerUUID);

        // Remove BossBar
        removeBossBar(playerUUID);
    }

    public void cleanup() {
        // Cancel all active teleports
        for (List<BukkitTask> tasks : activeTeleports.values()) {
            if (tasks != null) {
                for (BukkitTask task : tasks) {
                    if (task != null && !task.isCancelled()) {
                        task.cancel();
                    }
                }
            }
        }
        activeTeleports.clear();
        teleportStartLocations.clear();
        preparedLocations.clear();
        locationSearchFailed.clear();
        teleportSearchIds.clear();

        // Remove all BossBars
        for (Map.Entry<UUID, BossBar> entry : activeBossBars.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                adventure.player(player).hideBossBar(entry.getValue());
            }
        }
        activeBossBars.clear();

        if (cacheRefillTask != null && !cacheRefillTask.isCancelled()) {
            cacheRefillTask.cancel();
        }
        locationCache.clear();
        cacheRefillInProgress.clear();
    }

    public boolean hasActiveTeleport(UUID playerUUID) {
        return activeTeleports.containsKey(playerUUID);
    }

    public Location getTeleportStartLocation(UUID playerUUID) {
        return teleportStartLocations.get(playerUUID);
    }

    /**
     * The SearchArea class represents an area in a Minecraft world
     * defined by its center coordinates, radius, shape, and Y-coordinate constraints.
     */
    private static final class SearchArea {
        private final double centerX;
        private final double centerZ;
        private final double radius;
        private final WorldSettings.SearchShape shape;
        private final int minY;
        private final int maxY;

        private SearchArea(double centerX, double centerZ, double radius, WorldSettings.SearchShape shape, int minY, int maxY) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.shape = shape;
            this.minY = minY;
            // maxY is raised to minY if smaller, so only the radius can make isValid false.
            this.maxY = Math.max(minY, maxY);
        }

        private boolean isValid() {
            return radius >= 1 && maxY >= minY;
        }

        private boolean isYAllowed(int y) {
            return y >= minY && y <= maxY;
        }

        private int[] randomPoint() {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            if (shape == WorldSettings.SearchShape.CIRCLE) {
                double x, z;
                do {
                    // nextDouble(origin, bound) needs origin < bound. The radius is at least 1
                    // from resolveSearchArea, and isValid checks it again.
                    x = random.nextDouble(-radius, radius);
                    z = random.nextDouble(-radius, radius);
                } while (x * x + z * z > radius * radius);
                // Samples the square and keeps points inside the circle, about 78.5% of draws.
                // Coordinates are rounded to whole blocks.
                return new int[]{(int) Math.round(centerX + x), (int) Math.round(centerZ + z)};
            }

            double x = random.nextDouble(-radius, radius);
            double z = random.nextDouble(-radius, radius);
            return new int[]{(int) Math.round(centerX + x), (int) Math.round(centerZ + z)};
        }
    }

    /**
     * Convert the BarColor enum to the corresponding Adventure BossBar color.
     * @return BossBar.Color
     */
    private BossBar.Color toAdventureColor(BarColor barColor) {
        // No default branch. A BarColor constant not listed here makes the switch throw at
        // runtime.
        return switch (barColor) {
            case PINK -> BossBar.Color.PINK;
            case BLUE -> BossBar.Color.BLUE;
            case RED -> BossBar.Color.RED;
            case GREEN -> BossBar.Color.GREEN;
            case YELLOW -> BossBar.Color.YELLOW;
            case PURPLE -> BossBar.Color.PURPLE;
            case WHITE -> BossBar.Color.WHITE;
        };
    }

    private BossBar.Overlay toAdventureOverlay(BarStyle barStyle) {
        return switch (barStyle) {
            case SOLID -> BossBar.Overlay.PROGRESS;
            case SEGMENTED_6 -> BossBar.Overlay.NOTCHED_6;
            case SEGMENTED_10 -> BossBar.Overlay.NOTCHED_10;
            case SEGMENTED_12 -> BossBar.Overlay.NOTCHED_12;
            case SEGMENTED_20 -> BossBar.Overlay.NOTCHED_20;
        };
    }

    // ========== BossBar ==========

    /**
     * The BossBar text will be displayed at the top of the screen.
     * It has a progress bar that indicates the countdown time.
     * The text includes bossbar title and the remaining seconds.
     * @return Component representing the BossBar text.
     */
    private Component getCountdownBossBarText(int countdownDelay) {
        Component title = messageMgr.getMessageComponent("countdown-title", "seconds", String.valueOf(countdownDelay));
        // The seconds in bold white are appended after the countdown-title message, separated by
        // one space.
        return title.append(Component.space()).append(messageMgr.parse("<white><bold>" + countdownDelay + "</bold></white>"));
    }

    // ========== ActionBar ==========

    /**
     * The ActionBar text will be displayed at the bottom of the screen.
     * It shows the remaining seconds with a dot animation.
     * The text is customizable.
     * @return Component representing the ActionBar text.
     */
    private Component getCountdownActionBarText(int countdownDelay, int dotAnimation) {
        if (!configMgr.getCountdownDisplay().isActionBarEnabled()) {
            return Component.empty();
        }

        // Prepare the dots
        // The dots will be displayed in a sequence, e.g., "." -> ".." -> "..."
        String dots = switch (dotAnimation) {
            case 0 -> ".";
            case 1 -> "..";
            default -> "...";
        };

        return messageMgr.getMessageComponent("countdown-actionbar", "seconds", String.valueOf(countdownDelay), "dots", dots);
    }
}
