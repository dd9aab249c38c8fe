/*
 * Runs a player's delayed random teleport. A countdown shows a title, boss bar, action bar, sound
 * and particles while a safe destination is found, and the player is moved once the countdown
 * reaches zero and a spot is ready. The destination comes from a per-world queue of spots found
 * ahead of time, or from a background search. resolveSearchArea bounds that search,
 * findSafeLocationAsync rolls random points and loads their chunks, and
 * computeSafeLocationInLoadedChunk with isBasicSafe checks each column. Per-player state sits in
 * maps keyed by UUID, and a nanoTime stamp per player lets a finished search tell whether its
 * request is still current. cancelTeleport clears all of that state at once.
 */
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
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.peldario.shaded.net.kyori.adventure.bossbar.BossBar;
import net.peldario.shaded.net.kyori.adventure.platform.bukkit.BukkitAudiences;
import net.peldario.shaded.net.kyori.adventure.text.Component;
import net.peldario.shaded.net.kyori.adventure.text.format.NamedTextColor;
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

    /**
     * Chunks on each side of the destination chunk that preloadChunksAround requests; 2 gives a 5
     * by 5 square of 25 chunks.
     */
    private static final int PRELOAD_RADIUS = 2;
    /**
     * Blocks kept between the search area and the world border; resolveSearchArea subtracts it
     * from half the border size.
     */
    private static final int WORLD_BORDER_PADDING = 16;
    /**
     * These reflective lookups run once, when the class loads. A null value means this server has
     * no such overload, and callers then take their fallback path.
     */
    private static final Method PAPER_GET_CHUNK_ASYNC = getPaperGetChunkAtAsync();
    private static final Method PAPER_GET_CHUNK_ASYNC_URGENT = getPaperGetChunkAtAsyncUrgent();
    private static final Method PAPER_GET_BIOME_3D = getPaperGetBiome3D();
    private static final Method SPIGOT_GET_BIOME_2D = getSpigotGetBiome2D();

    /**
     * Looks up the four-argument async chunk load that takes x, z, a generate flag and a callback.
     * When it is null, findSafeLocationAsync and preloadChunksAround use their synchronous
     * fallbacks.
     */
    private static Method getPaperGetChunkAtAsync() {
        try {
            return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class, Consumer.class);
        } catch (NoSuchMethodException e) {
            return null; // Non-Paper servers/older versions
        }
    }

    /**
     * Looks up the five-argument overload with a second boolean flag. findSafeLocationAsync passes
     * false for that flag and prefers this overload when it exists.
     */
    private static Method getPaperGetChunkAtAsyncUrgent() {
        try {
            return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class, boolean.class, Consumer.class);
        } catch (NoSuchMethodException e) {
            return null; // Older Paper
        }
    }

    /**
     * Looks up the three-argument biome lookup. getBiomeAtXZCompat calls it only when the
     * two-argument form is missing, and samples at sea level.
     */
    private static Method getPaperGetBiome3D() {
        try {
            return World.class.getMethod("getBiome", int.class, int.class, int.class);
        } catch (NoSuchMethodException e) {
            return null; // Spigot or older
        }
    }

    /**
     * Looks up the two-argument biome lookup, which getBiomeAtXZCompat tries first.
     */
    private static Method getSpigotGetBiome2D() {
        try {
            return World.class.getMethod("getBiome", int.class, int.class);
        } catch (NoSuchMethodException e) {
            return null; // Paper 3D biomes only
        }
    }

    private final JavaPlugin plugin;
    private final ConfigMgr configMgr;
    private final MessageMgr messageMgr;
    private final BukkitAudiences adventure;

    /**
     * Turns Adventure components into section-sign legacy text, so sendActionBar can also send
     * them through the Spigot chat API.
     */
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection();

    /**
     * Holds the countdown task and the decrement task of each running teleport. The presence of a
     * key is what hasActiveTeleport reports.
     */
    private final Map<UUID, List<BukkitTask>> activeTeleports = new HashMap<>();
    /**
     * Filled only when cancel-on-move is enabled. It holds the position the player stood at when
     * the teleport began, as returned by getTeleportStartLocation.
     */
    private final Map<UUID, Location> teleportStartLocations = new HashMap<>();
    /**
     * Holds the destination ready for each player, from the cache or from a finished search. The
     * countdown task teleports only once an entry exists here and the countdown has reached zero.
     */
    private final Map<UUID, Location> preparedLocations = new HashMap<>();
    /**
     * Marks a search that ended without a spot. Only the presence of the key is read; the stored
     * value is always true.
     */
    private final Map<UUID, Boolean> locationSearchFailed = new HashMap<>();
    /**
     * Holds the nanoTime stamp of each player's latest request. A search result that finds a
     * different stamp, or none, is dropped. This map is concurrent while the other per-player maps
     * are plain HashMaps.
     */
    private final Map<UUID, Long> teleportSearchIds = new ConcurrentHashMap<>();
    /**
     * Holds the bar shown for each countdown, so removeBossBar and cleanup can hide it later.
     */
    private final Map<UUID, BossBar> activeBossBars = new HashMap<>();

    // Location cache (pre-scanned safe spots per world)
    private final Map<String, Queue<Location>> locationCache = new ConcurrentHashMap<>();
    /**
     * The refill timer. When it is non-null and not cancelled, startLocationCache returns without
     * scheduling a second timer.
     */
    private BukkitTask cacheRefillTask;
    /**
     * Holds one flag per world, keeping at most one refill search in flight for each world. The
     * timer sets a flag from false to true, and the completion of that search sets it back to
     * false.
     */
    private final Map<String, Boolean> cacheRefillInProgress = new ConcurrentHashMap<>();


    public TeleportMgr(JavaPlugin plugin, ConfigMgr configMgr, MessageMgr messageMgr,
                       BukkitAudiences adventure) {
        this.plugin = plugin;
        this.configMgr = configMgr;
        this.messageMgr = messageMgr;
        this.adventure = adventure;
    }

    /**
     * Does nothing when the cache is disabled, when its size is zero or less, or when the timer is
     * already running. It first makes a queue and a flag for each loaded world. It then schedules
     * a timer that starts after 40 ticks and repeats at the configured interval; each run starts
     * at most one search per world whose queue is below the target size.
     */
    public void startLocationCache() {
        if (!configMgr.isLocationCacheEnabled() || configMgr.getLocationCacheSize() <= 0) {
            return;
        }

        if (cacheRefillTask != null && !cacheRefillTask.isCancelled()) {
            return;
        }

        // Initialize cache queues for all worlds
        for (World world : Bukkit.getWorlds()) {
            locationCache.putIfAbsent(world.getName(), new ConcurrentLinkedQueue<>());
            cacheRefillInProgress.putIfAbsent(world.getName(), false);
        }

        // Schedule periodic cache refill
        cacheRefillTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // While nobody is online the timer skips its work, so searches run only while a player
            // could use their results.
            if (Bukkit.getOnlinePlayers().isEmpty()) {
                return;
            }
            int targetSize = configMgr.getLocationCacheSize();
            for (World world : Bukkit.getWorlds()) {
                Queue<Location> queue = locationCache.computeIfAbsent(world.getName(), k -> new ConcurrentLinkedQueue<>());
                // A world loaded after the start needs its flag too, because replace only succeeds
                // on a key that is present.
                cacheRefillInProgress.putIfAbsent(world.getName(), false);
                // With a target of 10 and a queue holding 10, the world is skipped. With 9, one
                // more search starts, provided none is in flight.
                if (queue.size() >= targetSize) continue;
                // replace(false, true) claims the world atomically. It fails while an earlier
                // refill for this world still holds the flag at true.
                if (!cacheRefillInProgress.replace(world.getName(), false, true)) continue;
                // Only a non-null spot is queued. The flag is cleared in finally, so a failed
                // search does not block refills for this world for good.
                refillOneCachedLocation(world).whenComplete((loc, err) -> {
                    try {
                        if (err == null && loc != null) {
                            queue.add(loc);
                        }
                    } finally {
                        cacheRefillInProgress.put(world.getName(), false);
                    }
                });
            }
        }, 40L, configMgr.getLocationCacheRefillIntervalTicks());
    }

    /**
     * Stops the timer and drops every cached spot and flag, then starts again with the current
     * configuration. Spots found under the old settings are discarded rather than reused.
     */
    public void restartLocationCache() {
        if (cacheRefillTask != null && !cacheRefillTask.isCancelled()) {
            cacheRefillTask.cancel();
        }
        cacheRefillTask = null;
        locationCache.clear();
        cacheRefillInProgress.clear();
        startLocationCache();
    }

    /**
     * Searches with the world's own radius and no biome filter, which are the same conditions
     * under which teleportWithDelay takes a spot from the cache. An error in the search completes
     * the returned future with null instead of an exception.
     */
    private CompletableFuture<Location> refillOneCachedLocation(World world) {
        CompletableFuture<Location> future = new CompletableFuture<>();
        // The async task only reads the world settings and resolves the bounds. The search itself
        // is then started from a main-thread task.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            WorldSettings worldCfg = configMgr.getWorldSettings(world);
            SearchArea searchBounds = resolveSearchArea(world, worldCfg.getRadius(), worldCfg);
            // At least one attempt is made, even when the configured attempt count is zero or
            // negative.
            Bukkit.getScheduler().runTask(plugin, () -> {
                int attempts = Math.max(1, configMgr.getSafeLocationAttempts());
                findSafeLocationAsync(world, attempts, searchBounds, null).whenComplete((loc, err) -> {
                    if (err != null) {
                        future.complete(null);
                    } else {
                        future.complete(loc);
                    }
                });
            });
        });
        return future;
    }

    /**
     * Uses the global radius and countdown from the configuration, with no biome filter. The cache
     * is taken only when this global radius equals the target world's own radius.
     */
    public void teleportWithDelay(Player player, World targetWorld) {
        teleportWithDelay(
                player,
                targetWorld,
                configMgr.getRadius(),
                configMgr.getCountdownTime(),
                null,
                configMgr.getWorldSettings(targetWorld)
        );
    }

    /**
     * Uses the target world's settings for centre, shape and height range, with the given radius
     * and countdown.
     */
    public void teleportWithDelay(Player player, World targetWorld, int radius, int countdownSeconds) {
        teleportWithDelay(
                player,
                targetWorld,
                radius,
                countdownSeconds,
                null,
                configMgr.getWorldSettings(targetWorld)
        );
    }

    /**
     * A non-null biomeFilter skips the cache and multiplies the attempt budget in the background
     * search.
     */
    public void teleportWithDelay(Player player, World targetWorld, int radius, int countdownSeconds, Biome biomeFilter) {
        teleportWithDelay(
                player,
                targetWorld,
                radius,
                countdownSeconds,
                biomeFilter,
                configMgr.getWorldSettings(targetWorld)
        );
    }

    /**
     * Starts, or restarts, a player's teleport. It stamps a new request, clears the old state and
     * stops any old tasks, then announces the countdown. It takes a cached spot or starts a
     * search, then schedules two timers. With countdownSeconds 5, the decrement task lowers the
     * count at ticks 20, 40, 60, 80 and 100. The countdown task runs every 5 ticks and, from about
     * tick 100, teleports as soon as a spot is ready.
     */
    public void teleportWithDelay(Player player, World targetWorld, int radius, int countdownSeconds, Biome biomeFilter, WorldSettings worldSettings) {
        UUID playerUUID = player.getUniqueId();

        // The bounds are resolved once, here, so the scheduled lambdas below all search the same
        // area.
        SearchArea searchBounds = resolveSearchArea(targetWorld, radius, worldSettings);

        // queuedAt is wall-clock time, used for the maximum search wait. requestStamp is the
        // identity of this request, compared in the search callback.
        final long queuedAt = System.currentTimeMillis();
        final long requestStamp = System.nanoTime();
        // The stamp is stored before anything is scheduled, so a still-running search from an
        // earlier request for this player no longer matches and its result is dropped.
        teleportSearchIds.put(playerUUID, requestStamp);
        teleportStartLocations.remove(playerUUID);
        preparedLocations.remove(playerUUID);
        locationSearchFailed.remove(playerUUID);

        // Old tasks are cancelled directly rather than through cancelTeleport, because
        // cancelTeleport would also remove the search stamp just stored above. The old bar is
        // hidden before the new one takes its place in the map.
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
            removeBossBar(playerUUID);
        }

        // Stores a copy of the player's location, so it stays fixed while the player moves.
        if (configMgr.isCancelOnMove()) {
            teleportStartLocations.put(playerUUID, player.getLocation().clone());
        }

        sendMessage(
                player,
                messageMgr.getPrefixedMessage("teleport-start", "seconds", String.valueOf(countdownSeconds))
        );

        if (configMgr.isCountdownSoundEnabled()) {
            player.playSound(
                    player.getLocation(),
                    configMgr.getCountdownSoundType(),
                    SoundCategory.PLAYERS,
                    configMgr.getCountdownSoundVolume(),
                    configMgr.getCountdownSoundPitch()
            );
        }

        // Try cached location first (no biome filter, the world's own radius, as the cache holds).
        if (biomeFilter == null && radius == configMgr.getWorldSettings(targetWorld).getRadius()
                && configMgr.isLocationCacheEnabled() && configMgr.getLocationCacheSize() > 0) {
            // poll removes the spot, so two players never receive the same cached location. An
            // empty queue, or a world with no queue, yields null and falls through to the search
            // below.
            Queue<Location> queue = locationCache.get(targetWorld.getName());
            Location cached = (queue != null) ? queue.poll() : null;
            if (cached != null) {
                preparedLocations.put(playerUUID, cached);
                // The chunks are requested now, so they can load during the countdown.
                if (configMgr.isPreloadChunks()) {
                    preloadChunksAround(targetWorld, cached.getBlockX() >> 4, cached.getBlockZ() >> 4);
                }
            }
        }

        // If no cached location, start the search in the background (fallback / biome-filtered path)
        if (!preparedLocations.containsKey(playerUUID)) {
            // The async hop only works out the attempt budget. For example, 20 base attempts with
            // a multiplier of 3 give 60 attempts when a biome is required.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                if (!player.isOnline()) return;
                int baseAttempts = Math.max(1, configMgr.getSafeLocationAttempts());
                int maxAttempts = (biomeFilter == null) ? baseAttempts
                        : Math.max(1, baseAttempts * configMgr.getBiomeRtpAttemptsMultiplier());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    findSafeLocationAsync(targetWorld, maxAttempts, searchBounds, biomeFilter).thenAccept(location -> {
                        if (!player.isOnline()) return;
                        // A request that has since been replaced or cancelled has a different
                        // stamp, or none because cancelTeleport removes it. Its result is ignored.
                        if (!teleportSearchIds.containsKey(playerUUID) || teleportSearchIds.get(playerUUID) != requestStamp) {
                            return;
                        }
                        // A search that ends empty finishes the teleport at once, without waiting
                        // for the countdown, and tells the player it failed.
                        if (location == null) {
                            locationSearchFailed.put(playerUUID, true);
                            cancelTeleport(playerUUID);
                            sendMessage(player, messageMgr.getPrefixedMessage("teleport-failed"));
                            return;
                        }
                        // The arithmetic shift floors negative coordinates. Block 31 lies in chunk
                        // 1, and block -1 lies in chunk -1.
                        int chunkX = location.getBlockX() >> 4;
                        int chunkZ = location.getBlockZ() >> 4;
                        preparedLocations.put(playerUUID, location);
                        locationSearchFailed.remove(playerUUID);
                        if (configMgr.isPreloadChunks()) {
                            preloadChunksAround(targetWorld, chunkX, chunkZ);
                        }
                    });
                });
            });
        }

        // These are single-element arrays so both timer lambdas can change the shared values.
        // countdown[0] is lowered only by the decrement task and read by both tasks.
        final int[] countdown = {countdownSeconds};
        final int[] dotFrame = {0};
        List<BukkitTask> tasks = new ArrayList<>();
        // This is null when the boss bar display is disabled. updateCountdownFeedback then leaves
        // the bar alone.
        BossBar bossBar = createBossBar(player, countdownSeconds);
        // Runs every 5 ticks, four times a second, starting immediately, so the feedback refreshes
        // between the once-a-second decrements.
        BukkitTask countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                cancelTeleport(playerUUID);
                return;
            }
            if (countdown[0] > 0) {
                updateCountdownFeedback(player, bossBar, countdown[0], countdownSeconds);
                sendActionBar(player, getCountdownActionBarText(countdown[0], dotFrame[0]));
                // The frame cycles 0, 1, 2, which getCountdownActionBarText shows as one, two and
                // three dots.
                dotFrame[0] = (dotFrame[0] + 1) % 3;
                spawnCountdownParticles(player, countdown[0]);

            } else {
                Location preparedLocation = preparedLocations.get(playerUUID);
                boolean failedSearch = locationSearchFailed.containsKey(playerUUID);
                // The failed flag is checked first, so a failed search ends the teleport even when
                // no spot was prepared.
                if (failedSearch) {
                    cancelTeleport(playerUUID);
                    sendMessage(player, messageMgr.getPrefixedMessage("teleport-failed"));
                    return;
                }

                // With no spot yet, the preparing message repeats every 5 ticks. The wait counts
                // from the request, countdown included, so with a 10-second limit the teleport is
                // cancelled 10 000 ms after teleportWithDelay was called.
                if (preparedLocation == null) {
                    sendActionBar(player, messageMgr.getMessageComponent("teleport-preparing"));
                    long elapsedMs = System.currentTimeMillis() - queuedAt;
                    long maxWaitMs = configMgr.getTeleportMaxSearchSeconds() * 1000L;
                    if (elapsedMs >= maxWaitMs) {
                        cancelTeleport(playerUUID);
                        sendMessage(player, messageMgr.getPrefixedMessage("teleport-failed"));
                    }
                    return;
                }

                // cancelTeleport stops both timers before the teleport, so this branch runs only
                // once. The destination was read into a local first, because cancelTeleport also
                // clears preparedLocations.
                sendActionBar(player, messageMgr.getMessageComponent("teleporting-now"));
                cancelTeleport(playerUUID);
                preparedLocations.remove(playerUUID);
                teleportStartLocations.remove(playerUUID);
                locationSearchFailed.remove(playerUUID);
                performTeleport(player, preparedLocation);
            }
        }, 0L, 5);

        // Starts after 20 ticks and repeats every 20 ticks, one second each. It plays the tick
        // sound and lowers the count while it is above zero, then leaves it at zero for the
        // countdown task.
        BukkitTask decrementTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                cancelTeleport(playerUUID);
                locationSearchFailed.remove(playerUUID);
                return;
            }
            if (countdown[0] > 0) {
                if (configMgr.isCountdownSoundEnabled()) {
                    player.playSound(
                            player.getLocation(),
                            configMgr.getCountdownSoundType(),
                            SoundCategory.PLAYERS,
                            configMgr.getCountdownSoundVolume(),
                            configMgr.getCountdownSoundPitch()
                    );
                }
                countdown[0]--;
            }
        }, 20L, 20L);

        // Both tasks are stored under the player, so cancelTeleport and cleanup can stop them.
        tasks.add(countdownTask);
        tasks.add(decrementTask);
        activeTeleports.put(playerUUID, tasks);

        // Only a bar that was actually created is stored; removeBossBar then hides it.
        if (bossBar != null) {
            activeBossBars.put(playerUUID, bossBar);
        }
    }

    /**
     * Requests every unloaded chunk within PRELOAD_RADIUS of the centre chunk. With the async
     * method, each load is started with generation allowed and an empty callback, and reflection
     * errors are ignored. Without it, each chunk is loaded synchronously on its own tick. Either
     * way the method returns without waiting for any chunk.
     */
    private void preloadChunksAround(World world, int centerChunkX, int centerChunkZ) {
        if (PAPER_GET_CHUNK_ASYNC != null) {
            for (int dx = -PRELOAD_RADIUS; dx <= PRELOAD_RADIUS; dx++) {
                for (int dz = -PRELOAD_RADIUS; dz <= PRELOAD_RADIUS; dz++) {
                    final int cx = centerChunkX + dx;
                    final int cz = centerChunkZ + dz;
                    if (!world.isChunkLoaded(cx, cz)) {
                        try {
                            PAPER_GET_CHUNK_ASYNC.invoke(world, cx, cz, true, (Consumer<Chunk>) chunk -> { });
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return;
        }

        // Loaded chunks are filtered out before scheduling, so only the remaining chunks take up
        // ticks.
        List<int[]> toLoad = new ArrayList<>();
        for (int dx = -PRELOAD_RADIUS; dx <= PRELOAD_RADIUS; dx++) {
            for (int dz = -PRELOAD_RADIUS; dz <= PRELOAD_RADIUS; dz++) {
                int cx = centerChunkX + dx;
                int cz = centerChunkZ + dz;
                if (!world.isChunkLoaded(cx, cz)) {
                    toLoad.add(new int[]{cx, cz});
                }
            }
        }
        // The i-th chunk is delayed by i ticks, so 25 missing chunks are spread over 25 ticks
        // rather than loaded within one.
        for (int i = 0; i < toLoad.size(); i++) {
            final int[] c = toLoad.get(i);
            // The chunk is checked again when the task runs, because something else may have
            // loaded it during the delay.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!world.isChunkLoaded(c[0], c[1])) {
                    world.getChunkAt(c[0], c[1]).load();
                }
            }, i);
        }
    }

    /**
     * Completes with a safe location or with null. It completes with null at once for a missing
     * world or area, an invalid area, or no attempts. The shared finished flag makes sure only the
     * first outcome completes the future; after it is set, callbacks and scheduled runs return
     * early. The async chunk loader, when present, runs loads in parallel with budgets; otherwise
     * one chunk is tried per step.
     */
    private CompletableFuture<Location> findSafeLocationAsync(World world, int attempts, SearchArea searchArea, Biome biomeFilter) {
        CompletableFuture<Location> result = new CompletableFuture<>();

        if (attempts <= 0 || world == null || searchArea == null || !searchArea.isValid()) {
            result.complete(null);
            return result;
        }

        AtomicBoolean finished = new AtomicBoolean(false);

        // Paper path: async chunk loading with an optional biome pre-check.
        if (PAPER_GET_CHUNK_ASYNC != null) {
            // Without a filter, chunks are always generated. With a filter, generation follows the
            // biome-rtp generate setting.
            final boolean generate = (biomeFilter == null) || configMgr.isBiomeRtpGenerateChunks();
            // This is the largest number of chunk loads allowed in flight at once.
            final int parallelism = (biomeFilter != null) ? 5 : 4;

            // chunkChecks counts chunk loads requested, bounded by attempts. rollsTried counts
            // random points drawn, including biome misses, bounded by rollCap. loadsInFlight
            // counts loads whose callback has not yet run.
            final AtomicInteger chunkChecks = new AtomicInteger(0);
            final AtomicInteger rollsTried = new AtomicInteger(0);
            final AtomicInteger loadsInFlight = new AtomicInteger(0);

            // If we must find a biome, allow extra rolls because failures are expected.
            final int rollCap = attempts * (biomeFilter != null ? 20 : 10);

            // topUpQueued and drainQueued each allow at most one pending scheduled run of their
            // runnable, and each is reset at the start of that run.
            final AtomicBoolean topUpQueued = new AtomicBoolean(false);
            // The runnables are held in single-element arrays so that queueMoreWork, worker and
            // the load callback can schedule one another and themselves.
            final Runnable[] queueMoreWork = new Runnable[1];

            // Pairs a loaded chunk with the exact block column that was rolled, so the drain
            // checks that column and not some other spot in the chunk.
            class CandidateChunk {
                final int x;
                final int z;
                final Chunk chunk;
                CandidateChunk(int x, int z, Chunk chunk) {
                    this.x = x;
                    this.z = z;
                    this.chunk = chunk;
                }
            }

            // Load callbacks fill this queue and worker empties it.
            final ConcurrentLinkedQueue<CandidateChunk> loadedQueue = new ConcurrentLinkedQueue<>();
            final AtomicBoolean drainQueued = new AtomicBoolean(false);

            final Runnable[] worker = new Runnable[1];
            // Checks up to maxChecks candidates within about 4 ms and completes on the first safe
            // spot. If candidates remain, it schedules itself for a later tick. Once nothing is
            // queued or in flight, it either schedules a top-up while budget remains or completes
            // with null.
            worker[0] = () -> {
                drainQueued.set(false);
                if (finished.get()) return;

                // Time-slice the drain loop so a single tick is not consumed.
                final long startNs = System.nanoTime();
                final long timeBudgetNs = 4_000_000L; // ~4ms per slice
                // Caps the checks per slice as well as the time budget.
                final int maxChecks = (biomeFilter != null) ? 26 : 28;

                int processed = 0;
                while (!finished.get() && processed < maxChecks) {
                    // Safety/time guard, before a candidate is taken that this pass cannot check.
                    if (System.nanoTime() - startNs > timeBudgetNs) break;

                    CandidateChunk c = loadedQueue.poll();
                    if (c == null) break;

                    // skipBiomeCheck is true whenever a filter is set, because queueMoreWork
                    // already checked the biome at this column before requesting the chunk.
                    Location safeSpot = computeSafeLocationInLoadedChunk(world, c.x, c.z, c.chunk, searchArea, biomeFilter, biomeFilter != null);
                    if (safeSpot != null) {
                        finished.set(true);
                        result.complete(safeSpot);
                        return;
                    }
                    processed++;
                }

                // If we stopped due to budget but still have work, reschedule a continuation.
                if (!finished.get() && !loadedQueue.isEmpty()) {
                    // A continuation is scheduled only when no drain is already pending.
                    if (drainQueued.compareAndSet(false, true)) {
                        Bukkit.getScheduler().runTask(plugin, worker[0]);
                    }
                    return;
                }

                // If we're done pulling and everything is settled, fail or top-up.
                if (!finished.get() && loadedQueue.isEmpty() && loadsInFlight.get() == 0) {
                    // Budget remains only while both the chunk-load count and the roll count are
                    // under their limits.
                    boolean remainingBudget = chunkChecks.get() < attempts && rollsTried.get() < rollCap;
                    if (remainingBudget) {
                        if (topUpQueued.compareAndSet(false, true)) {
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                topUpQueued.set(false);
                                queueMoreWork[0].run();
                            });
                        }
                    } else {
                        finished.set(true);
                        result.complete(null);
                    }
                }
            };

            // Starts chunk loads while fewer than parallelism are in flight and both budgets
            // remain. The safety counter stops each call after parallelism * 3 loop passes, 15
            // with a filter, so a long run of biome misses does not hold up one tick; later calls
            // continue from there.
            queueMoreWork[0] = () -> {
                if (finished.get()) return;
                int safety = 0;
                while (!finished.get()
                        && loadsInFlight.get() < parallelism
                        && chunkChecks.get() < attempts
                        && rollsTried.get() < rollCap
                        && safety++ < parallelism * 3) {

                    // The roll is counted before the biome check, so every miss uses up part of
                    // rollCap.
                    rollsTried.incrementAndGet();

                    // One point gives both coordinates, so a circle's x and z belong together.
                    final int[] point = searchArea.randomPoint();
                    final int x = point[0];
                    final int z = point[1];

                    // The biome is read at the rolled column before any load, so a miss costs no
                    // chunk load.
                    if (biomeFilter != null) {
                        Biome found = getBiomeAtXZCompat(world, x, z);
                        if (found == null || found != biomeFilter) continue;
                    }

                    final int chunkX = x >> 4;
                    final int chunkZ = z >> 4;

                    // getAndIncrement reserves a load slot. If the count had already reached
                    // attempts, the loop stops without loading.
                    int requested = chunkChecks.getAndIncrement();
                    if (requested >= attempts) break;

                    // Adds a loaded chunk to the queue and releases its in-flight count. It then
                    // schedules a drain and a top-up, each only when none is already pending.
                    Consumer<Chunk> afterLoaded = (chunk) -> {
                        if (finished.get()) return;
                        // A null or unloaded chunk adds no candidate, yet its reserved slot stays
                        // used.
                        if (chunk != null && chunk.isLoaded()) {
                            loadedQueue.add(new CandidateChunk(x, z, chunk));
                        }

                        loadsInFlight.decrementAndGet();
                        if (!finished.get() && drainQueued.compareAndSet(false, true)) {
                            Bukkit.getScheduler().runTask(plugin, worker[0]);
                        }
                        if (!finished.get() && topUpQueued.compareAndSet(false, true)) {
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                topUpQueued.set(false);
                                queueMoreWork[0].run();
                            });
                        }
                    };

                    // The load is counted before the call, so a callback that runs during invoke
                    // still finds its own load counted. If the reflective call throws, the count
                    // is taken back.
                    try {
                        loadsInFlight.incrementAndGet();
                        // Prefer the overload with the extra flag when available.
                        if (PAPER_GET_CHUNK_ASYNC_URGENT != null) {
                            PAPER_GET_CHUNK_ASYNC_URGENT.invoke(world, chunkX, chunkZ, generate, false, afterLoaded);
                        } else {
                            PAPER_GET_CHUNK_ASYNC.invoke(world, chunkX, chunkZ, generate, afterLoaded);
                        }
                    } catch (Exception ignored) {
                        loadsInFlight.decrementAndGet();
                    }
                }

                // Reschedule a top-up when nothing is in flight and budget remains. With the budget
                // used up and nothing in flight or queued, no drain would run again, so it fails here.
                if (!finished.get() && loadsInFlight.get() == 0 && chunkChecks.get() < attempts && rollsTried.get() < rollCap) {
                    if (topUpQueued.compareAndSet(false, true)) {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            topUpQueued.set(false);
                            queueMoreWork[0].run();
                        });
                    }
                } else if (loadsInFlight.get() == 0 && loadedQueue.isEmpty() && finished.compareAndSet(false, true)) {
                    result.complete(null);
                }
            };

            // The first drain and the first batch of loads start on a later tick, never inside the
            // caller.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (drainQueued.compareAndSet(false, true)) {
                    Bukkit.getScheduler().runTask(plugin, worker[0]);
                }
                queueMoreWork[0].run();
            });

            return result;
        }

        // Fallback (Spigot/older): attempt-based RTP, loading one chunk per attempt.
        final Runnable[] step = new Runnable[1];
        // Each step draws one point, then one tick later loads its chunk synchronously and checks
        // it, with the biome checked inside computeSafeLocationInLoadedChunk. A miss schedules the
        // next step, so each attempt takes at least two ticks.
        step[0] = new Runnable() {
            int idx = 0;

            @Override
            public void run() {
                if (finished.get()) return;
                // idx counts the steps started. With 3 attempts, the fourth run completes with
                // null.
                if (idx >= attempts) {
                    finished.set(true);
                    result.complete(null);
                    return;
                }
                idx++;

                final int[] point = searchArea.randomPoint();
                final int x = point[0];
                final int z = point[1];

                final int chunkX = x >> 4;
                final int chunkZ = z >> 4;

                Consumer<Chunk> afterLoaded = (chunk) -> {
                    if (finished.get()) return;
                    Location safeSpot = computeSafeLocationInLoadedChunk(world, x, z, chunk, searchArea, biomeFilter, false);
                    if (safeSpot != null) {
                        finished.set(true);
                        result.complete(safeSpot);
                        return;
                    }
                    Bukkit.getScheduler().runTask(plugin, step[0]);
                };

                // The load is deferred by one tick, so drawing a point and loading its chunk
                // happen on separate ticks.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (finished.get()) return;
                    Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                    if (!chunk.isLoaded()) {
                        chunk.load();
                    }
                    afterLoaded.accept(chunk);
                }, 1L);
            }
        };

        Bukkit.getScheduler().runTask(plugin, step[0]);
        return result;
    }

    /**
     * Centers the area on the configured center, or on world spawn when none resolves. The radius
     * is at least 1 and is capped to half the border size minus 16 blocks: a border of 2000 gives
     * a cap of 984, less the center's distance from the border's center on either axis. With a
     * border of 32 blocks or less the cap would be zero or negative, so the border is ignored.
     */
    private SearchArea resolveSearchArea(World world, int requestedRadius, WorldSettings worldSettings) {
        if (world == null) {
            return null;
        }

        // A null worldSettings falls back to the configured settings for this world.
        WorldSettings settings = worldSettings != null ? worldSettings : configMgr.getWorldSettings(world);
        Location center = settings.resolveCenter(world);
        if (center == null) {
            center = world.getSpawnLocation();
        }

        WorldBorder worldBorder = world.getWorldBorder();
        if (worldBorder != null) {
            double borderHalfSize = worldBorder.getSize() / 2.0;
            double usableHalfSize = borderHalfSize - WORLD_BORDER_PADDING;
            if (usableHalfSize > 0.0) {
                Location borderCenter = worldBorder.getCenter();
                // The offset is the centre's larger distance from the border centre on either
                // axis. With a border of 2000, a centre at (100, -300) gives an offset of 300, so
                // a requested 5000 shrinks to 684. The cap never drops below 1, even for a centre
                // near or past the border.
                double offset = Math.max(Math.abs(center.getX() - borderCenter.getX()), Math.abs(center.getZ() - borderCenter.getZ()));
                double cappedRadius = Math.min(Math.max(1, requestedRadius), Math.max(1, usableHalfSize - offset));
                return new SearchArea(
                        center.getX(),
                        center.getZ(),
                        cappedRadius,
                        settings.getShape(),
                        settings.resolveMinY(world),
                        settings.resolveMaxY(world)
                );
            }
        }

        // Without a usable border, the requested radius is used, raised to 1 if it is smaller.
        int fallbackRadius = Math.max(1, requestedRadius);
        return new SearchArea(
                center.getX(),
                center.getZ(),
                fallbackRadius,
                settings.getShape(),
                settings.resolveMinY(world),
                settings.resolveMaxY(world)
        );
    }

    /**
     * Returns a standing location at the given column, or null when the chunk is not loaded, the
     * biome does not match, or no safe height exists. Any exception also yields null. In the
     * Nether a random height is scanned; elsewhere the code scans down from the highest block.
     */
    private Location computeSafeLocationInLoadedChunk(
            World world,
            int blockX,
            int blockZ,
            Chunk loadedChunk,
            SearchArea searchArea,
            Biome biomeFilter,
            boolean skipBiomeCheck
    ) {
        try {
            if (loadedChunk == null || !loadedChunk.isLoaded()) {
                return null;
            }

            // Nether: scan the column for a safe spot.
            if (world.getEnvironment() == World.Environment.NETHER) {
                Location safe = findSafeNetherLocationLoaded(world, blockX, blockZ, loadedChunk, searchArea);
                if (safe == null) return null;
                if (biomeFilter != null && !skipBiomeCheck) {
                    Biome found = getBiomeAtXZCompat(world, blockX, blockZ);
                    return (found != null && found == biomeFilter) ? safe : null;
                }
                return safe;
            }

            // Biome check. If there is no biome filter, just compute location.
            if (biomeFilter != null && !skipBiomeCheck) {
                Biome found = getBiomeAtXZCompat(world, blockX, blockZ);
                if (found == null || found != biomeFilter) {
                    return null;
                }
            }

            // Columns whose highest block is at y 1 or below, or within 2 of the build limit, are
            // rejected by falling through to null.
            int y = world.getHighestBlockYAt(blockX, blockZ);
            if (y > 1 && y < world.getMaxHeight() - 2) {
                final int maxDownScan = 6;
                // With a highest block at 70, maxY 320 and minY -64, ground 70 down to 64 is
                // tried, so the feet go at 71 down to 65. Each feet height must also lie in the
                // area's range.
                int startGroundY = Math.min(y, searchArea.maxY - 1);
                int minGroundY = searchArea.minY - 1;
                if (startGroundY < minGroundY) {
                    return null;
                }

                // The scan goes at most 6 blocks below the start, and never below minY - 1.
                int lastGroundY = Math.max(minGroundY, startGroundY - maxDownScan);
                for (int groundY = startGroundY; groundY >= lastGroundY; groundY--) {
                    int feetY = groundY + 1;
                    if (!searchArea.isYAllowed(feetY)) continue;
                    Location loc = new Location(world, blockX + 0.5, feetY, blockZ + 0.5);
                    if (isBasicSafe(loc)) {
                        return loc;
                    }
                }
                return null;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Tries the two-argument lookup first, then the three-argument one at sea level, then the
     * World interface method. Any failure retries the interface method, and null is returned when
     * that fails too.
     */
    private Biome getBiomeAtXZCompat(World world, int x, int z) {
        try {
            if (SPIGOT_GET_BIOME_2D != null) {
                return (Biome) SPIGOT_GET_BIOME_2D.invoke(world, x, z);
            }
            if (PAPER_GET_BIOME_3D != null) {
                int y = world.getSeaLevel();
                return (Biome) PAPER_GET_BIOME_3D.invoke(world, x, y, z);
            }
            return world.getBiome(x, z);
        } catch (Exception ignored) {
            // Fallback to the interface method.
            try {
                return world.getBiome(x, z);
            } catch (Exception ignored2) {
                return null;
            }
        }
    }

    /**
     * Starts at a random height between minY and maxY and scans up to maxY, then down from just
     * below the start to minY, then runs a final top-down pass over the whole range. The first
     * safe height wins.
     */
    private Location findSafeNetherLocationLoaded(World world, int blockX, int blockZ, Chunk chunk, SearchArea searchArea) {
        int yRange = Math.max(1, searchArea.maxY - searchArea.minY + 1);
        // With minY 32 and maxY 120, the range is 89, so the start falls between 32 and 120.
        int startY = searchArea.minY + new Random().nextInt(yRange);

        // One Location is reused while scanning, and a clone is returned so the caller does not
        // get the mutated object.
        Location temp = new Location(world, blockX + 0.5, 0, blockZ + 0.5);

        for (int y = startY; y <= searchArea.maxY; y++) {
            temp.setY(y);
            if (isBasicSafe(temp)) {
                return temp.clone();
            }
        }
        for (int y = startY - 1; y >= searchArea.minY; y--) {
            temp.setY(y);
            if (isBasicSafe(temp)) {
                return temp.clone();
            }
        }

        for (int y = searchArea.maxY; y >= searchArea.minY; y--) {
            temp.setY(y);
            if (isBasicSafe(temp)) {
                return temp.clone();
            }
        }

        return null;
    }

    /**
     * A spot is safe when the feet and head blocks are not solid, the block below is solid, none
     * of the three is liquid, the ground is not magma or cactus, the feet and head are not fire,
     * and no block is on the configured blacklist. A null world or any exception gives false.
     */
    private boolean isBasicSafe(Location location) {
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        World world = location.getWorld();
        if (world == null) return false;

        try {
            Block feet = world.getBlockAt(x, y, z);
            Block below = world.getBlockAt(x, y - 1, z);
            Block head = world.getBlockAt(x, y + 1, z);

            if (feet.getType().isSolid()) return false;
            if (head.getType().isSolid()) return false;
            if (!below.getType().isSolid()) return false;
            if (feet.isLiquid() || head.isLiquid() || below.isLiquid()) return false;

            switch (below.getType()) {
                case LAVA, WATER, MAGMA_BLOCK, CACTUS:
                    return false;
                default:
                    break;
            }

            switch (feet.getType()) {
                case LAVA, WATER, FIRE, SOUL_FIRE:
                    return false;
                default:
                    break;
            }
            switch (head.getType()) {
                case LAVA, WATER, FIRE, SOUL_FIRE:
                    return false;
                default:
                    break;
            }

            // A null or empty blacklist skips this check; otherwise any of the three blocks
            // matching it rejects the spot.
            if (configMgr.getBlacklistedBlocks() != null && !configMgr.getBlacklistedBlocks().isEmpty()) {
                if (configMgr.getBlacklistedBlocks().contains(feet.getType()) ||
                        configMgr.getBlacklistedBlocks().contains(below.getType()) ||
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
     * Plays through the world, at the landing spot, using the configured sound, volume and pitch.
     */
    private void playTeleportSound(Location location) {
        location.getWorld().playSound(
                location,
                configMgr.getTeleportSoundType(),
                SoundCategory.PLAYERS,
                configMgr.getTeleportSoundVolume(),
                configMgr.getTeleportSoundPitch()
        );
    }

    /**
     * Loads the destination chunk synchronously if it is not loaded, then teleports. If the
     * teleport is refused, the player gets the failed message. Otherwise, two ticks later, the
     * effects play at where the player actually landed, and are skipped if the player has gone
     * offline.
     */
    private void performTeleport(Player player, Location location) {
        World world = location.getWorld();

        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;

        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            world.getChunkAt(chunkX, chunkZ).load();
        }

        if (!player.teleport(location)) {
            sendMessage(player, messageMgr.getPrefixedMessage("teleport-failed"));
            return;
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            Location landed = player.getLocation();
            if (configMgr.isTeleportSoundEnabled()) {
                playTeleportSound(landed);
            }
            spawnTeleportParticles(landed);
            sendTeleportMessage(player);
            showTeleportTitle(player);
        }, 2L);
    }


    private void sendTeleportMessage(Player player) {
        sendMessage(player, messageMgr.getPrefixedMessage("teleport-success"));
    }

    /**
     * The coordinates are read from the player's position when the title is shown, after landing.
     * 10, 70 and 20 ticks give 0.5 s of fade-in, 3.5 s on screen and 1 s of fade-out.
     */
    private void showTeleportTitle(Player player) {
        int x = player.getLocation().getBlockX();
        int z = player.getLocation().getBlockZ();
        Component title = messageMgr.getMessageComponent("teleport-title");
        Component subtitle = messageMgr.getMessageComponent("teleport-subtitle", "x", String.valueOf(x), "z", String.valueOf(z));
        sendTitle(player, title, subtitle, 10, 70, 20);
    }

    private void sendMessage(Player player, Component message) {
        adventure.player(player).sendMessage(message);
    }

    /**
     * Ticks are turned into milliseconds at 50 ms each, so 70 ticks become 3500 ms.
     */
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

    /**
     * The same text goes out twice: once through Adventure, and once through the Spigot chat API
     * as legacy section-sign text.
     */
    private void sendActionBar(Player player, Component message) {
        adventure.player(player).sendActionBar(message);
        // Also send the same text through the Spigot API.
        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(legacySerializer.serialize(message))
        );
    }

    /**
     * Returns null when the boss bar display is disabled. Otherwise the bar is created full, at
     * 1.0, with the configured colour and style, and shown at once.
     */
    private BossBar createBossBar(Player player, int countdownSeconds) {
        if (!configMgr.getCountdownDisplay().isBossBarEnabled()) {
            return null;
        }

        BossBar bossBar = BossBar.bossBar(
                getCountdownBossBarText(countdownSeconds),
                1.0f,
                toAdventureColor(configMgr.getCountdownDisplay().getBossBarColor()),
                toAdventureOverlay(configMgr.getCountdownDisplay().getBossBarStyle())
        );

        adventure.player(player).showBossBar(bossBar);
        return bossBar;
    }

    /**
     * Called every 5 ticks, so the title is sent again with no fade-in and a one-second stay.
     */
    private void updateCountdownFeedback(Player player, BossBar bossBar, int secondsRemaining, int countdownSeconds) {
        if (configMgr.getCountdownDisplay().isTitleEnabled()) {
            Component title = messageMgr.getMessageComponent("countdown-title", "seconds", String.valueOf(secondsRemaining));
            Component subtitle = messageMgr.getMessageComponent("countdown-subtitle", "seconds", String.valueOf(secondsRemaining));
            sendTitle(player, title, subtitle, 0, 20, 5);
        }

        if (bossBar != null) {
            bossBar.name(getCountdownBossBarText(secondsRemaining));
            // The bar shows the share of time left, clamped to the range 0 to 1. For example, 3 of
            // 5 seconds gives 0.6. A countdown of zero or less keeps the bar full.
            float progress = countdownSeconds <= 0
                    ? 1.0f
                    : Math.max(0.0f, Math.min(1.0f, (float) secondsRemaining / countdownSeconds));
            bossBar.progress(progress);
        }
    }

    /**
     * Draws a ring around the player, visible only to that player. There are at least 6 points,
     * and each gets a sixth of the configured count, at least 1. A count of 24 gives 24 points
     * with 4 particles each.
     */
    private void spawnCountdownParticles(Player player, int secondsRemaining) {
        ConfigMgr.ParticleSettings particleSettings = configMgr.getCountdownParticles();
        if (!particleSettings.isEnabled()) {
            return;
        }

        Location base = player.getLocation().clone().add(0.0, 0.2, 0.0);
        double radius = particleSettings.getRadius();
        // A count below 6 still gives 6 points, with 1 particle each.
        int points = Math.max(6, particleSettings.getCount());
        int particlesPerPoint = Math.max(1, particleSettings.getCount() / 6);

        // Small timing wobble each second so the ring feels alive without being noisy.
        double verticalWave = Math.sin((System.currentTimeMillis() / 150.0) + secondsRemaining) * 0.15;

        for (int i = 0; i < points; i++) {
            // The ring turns by 0.2 radians for each remaining second, so it shifts at each tick
            // of the countdown.
            double angle = ((Math.PI * 2.0) / points) * i + (secondsRemaining * 0.2);
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            Location point = base.clone().add(x, 0.25 + verticalWave, z);

            player.spawnParticle(
                    particleSettings.getType(),
                    point,
                    particlesPerPoint,
                    particleSettings.getSpread(),
                    0.08,
                    particleSettings.getSpread(),
                    0.01
            );
        }
    }

    /**
     * Spawns one burst, 1 block above the landing spot, in the world. It also sends the same burst
     * to each player within 64 blocks of the spot.
     */
    private void spawnTeleportParticles(Location location) {
        ConfigMgr.ParticleSettings particleSettings = configMgr.getTeleportParticles();
        if (!particleSettings.isEnabled() || location.getWorld() == null) {
            return;
        }

        Location burstCenter = location.clone().add(0.0, 1.0, 0.0);
        World world = location.getWorld();
        world.spawnParticle(
                particleSettings.getType(),
                burstCenter,
                particleSettings.getCount(),
                particleSettings.getSpread(),
                particleSettings.getSpread(),
                particleSettings.getSpread(),
                0.03
        );

        if (location.getWorld() != null) {
            for (Player nearby : world.getPlayers()) {
                // Comparing squared distances against 4096 avoids a square root.
                if (nearby.getWorld().equals(world) && nearby.getLocation().distanceSquared(location) <= 64.0 * 64.0) {
                    nearby.spawnParticle(
                            particleSettings.getType(),
                            burstCenter,
                            particleSettings.getCount(),
                            particleSettings.getSpread(),
                            particleSettings.getSpread(),
                            particleSettings.getSpread(),
                            0.03
                    );
                }
            }
        }
    }

    /**
     * Removes the stored bar in any case, but can hide it only while the player is online.
     */
    private void removeBossBar(UUID playerUUID) {
        BossBar bossBar = activeBossBars.remove(playerUUID);
        if (bossBar != null) {
            Player player = Bukkit.getPlayer(playerUUID);
            if (player != null) {
                adventure.player(player).hideBossBar(bossBar);
            }
        }
    }

    /**
     * Stops the player's timers and clears every piece of per-player state. Because the search
     * stamp is cleared too, a search still running for this player finds no match and its result
     * is dropped. For a player with no teleport, it only removes entries that are already absent.
     */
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
        teleportStartLocations.remove(playerUUID);
        preparedLocations.remove(playerUUID);
        locationSearchFailed.remove(playerUUID);
        teleportSearchIds.remove(playerUUID);
        removeBossBar(playerUUID);
    }

    /**
     * Stops every player's timers, hides their bars and drops all per-player state. It also stops
     * the cache timer and empties the cache. The timer reference stays set but cancelled, so
     * startLocationCache can schedule a new one.
     */
    public void cleanup() {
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

    /**
     * True from teleportWithDelay until cancelTeleport or cleanup removes the player's tasks.
     */
    public boolean hasActiveTeleport(UUID playerUUID) {
        return activeTeleports.containsKey(playerUUID);
    }

    /**
     * Null unless cancel-on-move was enabled when the player's teleport started.
     */
    public Location getTeleportStartLocation(UUID playerUUID) {
        return teleportStartLocations.get(playerUUID);
    }

    /**
     * Holds the immutable bounds of one search: a centre, a radius, a shape and an inclusive
     * vertical range.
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
            // maxY is raised to minY when it is lower, so the vertical range is never inverted.
            this.maxY = Math.max(minY, maxY);
        }

        /**
         * A radius below 1 makes the area invalid, and findSafeLocationAsync then returns null at
         * once.
         */
        private boolean isValid() {
            return radius >= 1.0 && maxY >= minY;
        }

        private boolean isYAllowed(int y) {
            return y >= minY && y <= maxY;
        }

        /**
         * Each call draws a whole new point, so x and z taken from separate calls do not belong to
         * the same point.
         */
        private int randomX() {
            return randomPoint()[0];
        }

        private int randomZ() {
            return randomPoint()[1];
        }

        /**
         * Returns a random x and z within the area, each rounded to the nearest block. With a
         * centre x of 0.5 and a radius of 100, x falls roughly between -100 and 101.
         */
        private int[] randomPoint() {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // Draws from the square and keeps only points inside the disc, repeating otherwise.
            // About pi/4, or 79% of draws, are kept.
            if (shape == WorldSettings.SearchShape.CIRCLE) {
                double offsetX;
                double offsetZ;
                do {
                    offsetX = random.nextDouble(-radius, radius);
                    offsetZ = random.nextDouble(-radius, radius);
                } while (!(offsetX * offsetX + offsetZ * offsetZ <= radius * radius));

                return new int[]{
                        (int) Math.round(centerX + offsetX),
                        (int) Math.round(centerZ + offsetZ)
                };
            }

            return new int[]{
                    (int) Math.round(centerX + random.nextDouble(-radius, radius)),
                    (int) Math.round(centerZ + random.nextDouble(-radius, radius))
            };
        }
    }

    /**
     * Maps each Bukkit bar colour to the Adventure colour of the same name.
     */
    private BossBar.Color toAdventureColor(BarColor color) {
        return switch (color) {
            case PINK -> BossBar.Color.PINK;
            case BLUE -> BossBar.Color.BLUE;
            case RED -> BossBar.Color.RED;
            case GREEN -> BossBar.Color.GREEN;
            case YELLOW -> BossBar.Color.YELLOW;
            case PURPLE -> BossBar.Color.PURPLE;
            case WHITE -> BossBar.Color.WHITE;
        };
    }

    /**
     * Maps the solid style to a plain progress bar, and each segmented style to the notched
     * overlay with the same number of segments.
     */
    private BossBar.Overlay toAdventureOverlay(BarStyle style) {
        return switch (style) {
            case SOLID -> BossBar.Overlay.PROGRESS;
            case SEGMENTED_6 -> BossBar.Overlay.NOTCHED_6;
            case SEGMENTED_10 -> BossBar.Overlay.NOTCHED_10;
            case SEGMENTED_12 -> BossBar.Overlay.NOTCHED_12;
            case SEGMENTED_20 -> BossBar.Overlay.NOTCHED_20;
        };
    }

    /**
     * Appends a space and the bold white number to the configured countdown-title text, which is
     * parsed from markup by messageMgr.parse.
     */
    private Component getCountdownBossBarText(int secondsRemaining) {
        Component configured = messageMgr.getMessageComponent("countdown-title", "seconds", String.valueOf(secondsRemaining));
        return configured.append(Component.space())
                .append(messageMgr.parse("<white><bold>" + secondsRemaining + "</bold></white>"));
    }

    /**
     * When the action bar is disabled, an empty component is returned, so sendActionBar still
     * sends but shows nothing. With 3 seconds left and frame 1, the text reads "Teleporting in
     * 3..".
     */
    private Component getCountdownActionBarText(int secondsRemaining, int dotFrame) {
        if (!configMgr.getCountdownDisplay().isActionBarEnabled()) {
            return Component.empty();
        }
        String dots = switch (dotFrame) {
            case 0 -> ".";
            case 1 -> "..";
            default -> "...";
        };
        return Component.text("Teleporting in ", NamedTextColor.GREEN)
                .append(Component.text(secondsRemaining, NamedTextColor.WHITE))
                .append(Component.text(dots, NamedTextColor.GREEN));
    }
}
