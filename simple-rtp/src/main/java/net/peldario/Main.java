/*
 * Plugin entry point that builds the config, message, location, teleport and GUI managers and
 * routes the rtp, rtpgui and rtpreload commands. onEnable must create ConfigMgr and MessageMgr
 * first, because every later manager and every reply reads from them. /rtp parsing resolves a
 * target world, an optional radius and an optional biome, then funnels into tryStartTeleport.
 * tryStartTeleport checks world enablement, an active teleport, cooldown and balance before
 * handing off to TeleportMgr.teleportWithDelay. Move and quit events cancel pending teleports, and
 * tab completion follows the same argument shapes the command accepts.
 */
package net.peldario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.peldario.shaded.net.kyori.adventure.platform.bukkit.BukkitAudiences;
import net.peldario.shaded.net.kyori.adventure.text.Component;
import net.peldario.shaded.net.kyori.adventure.text.format.NamedTextColor;
import net.peldario.shaded.org.bstats.bukkit.Metrics;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener, TabCompleter {
    private ConfigMgr configManager;
    private MessageMgr messageManager;
    private GuiMgr guiManager;
    private TeleportMgr teleportManager;
    private LocationFinder locationFinder;
    private BukkitAudiences adventure;
    /**
     * Cooldown map read by the one-argument getCooldownRemaining and written by setPlayerCooldown.
     * tryStartTeleport uses cooldownTracker instead.
     */
    private Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Keyed by player and world UID. It is not cleared on quit, so a cooldown outlasts a rejoin.
     */
    private final CooldownTracker cooldownTracker = new CooldownTracker();
    private static final String GREEN = "\u001B[32m";
    private static final String RESET = "\u001B[0m";

    @Override
    public void onEnable() {
        // Created before any manager because TeleportMgr, GuiMgr and sendMessage all use it.
        // onDisable closes it.
        this.adventure = BukkitAudiences.create(this);
        getLogger().info(GREEN + "Plugin has been enabled!" + RESET);
        getLogger().info(GREEN + "Thank you for using Simple RTP! by Robin" + RESET);

        // Initialize bStats metrics
        try {
            int pluginId = 0; // bStats plugin id placeholder
            new Metrics(this, pluginId);
        } catch (Exception e) {
            getLogger().warning("Failed to initialize bStats metrics: " + e.getMessage());
        }

        configManager = new ConfigMgr(this);
        configManager.loadConfig();

        messageManager = new MessageMgr(this);
        messageManager.loadMessages();

        // Built from the loaded config. Later, rtpreload updates it in place rather than replacing
        // it.
        locationFinder = new LocationFinder(configManager.getRadius(), configManager.getBlacklistedBlocks());
        teleportManager = new TeleportMgr(this, configManager, messageManager, adventure);
        teleportManager.setupProtection();

        // Start the location cache
        teleportManager.startLocationCache();

        guiManager = new GuiMgr(this, messageManager, teleportManager, configManager, adventure);
        guiManager.loadGui();

        // This class receives the move and quit events, and GuiMgr registers its own handlers.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(guiManager, this);
        
        // Register tab completer
        PluginCommand rtpCommand = getCommand("rtp");
        // getCommand returns null when the command is not declared in plugin.yml, so the tab
        // completer is then skipped.
        if (rtpCommand != null) {
            rtpCommand.setTabCompleter(this);
        }
    }

    @Override
    public void onDisable() {
        // Null when onEnable stopped before the teleport manager was created.
        if (teleportManager != null) {
            teleportManager.cleanup();
        }
        
        // Clear cooldowns map
        cooldowns.clear();
        
        adventure.close();
        getLogger().info(GREEN + "Plugin has been disabled!" + RESET);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("rtpreload")) {
            if (!PermHelper.hasPermission(sender, "simplertp.reload")) {
                sendMessage(sender, messageManager.getMessage("no-permission"), NamedTextColor.RED);
                return true;
            }
            // The config is reloaded before the finder and location cache are refreshed, so those
            // read the new radius and blacklist.
            configManager.reloadConfig();
            messageManager.reloadMessages();
            guiManager.reloadGui();
            locationFinder.updateRadius(configManager.getRadius());
            locationFinder.updateBlacklist(configManager.getBlacklistedBlocks());
            teleportManager.restartLocationCache();
            sendMessage(sender, messageManager.getMessage("reload-success"), NamedTextColor.GREEN);
            return true;
        }

        if (command.getName().equalsIgnoreCase("rtpgui")) {
            // When the command is switched off in the GUI config, the player sees the
            // no-permission message, not gui-disabled.
            if (!guiManager.isRtpguiCommandEnabled()) {
                sendMessage(sender, messageManager.getMessage("no-permission"), NamedTextColor.RED);
                return true;
            }

            if (!(sender instanceof Player)) {
                sendMessage(sender, messageManager.getMessage("player-only"), NamedTextColor.RED);
                return true;
            }
            Player player = (Player) sender;

            if (!PermHelper.hasPermission(player, "simplertp.gui")) {
                sendMessage(player, messageManager.getMessage("gui-open-no-permission"), NamedTextColor.RED);
                return true;
            }

            if (!guiManager.isGuiEnabled()) {
                sendMessage(player, messageManager.getMessage("gui-disabled"), NamedTextColor.RED);
                return true;
            }

            if (teleportManager.hasActiveTeleport(player.getUniqueId())) {
                sendMessage(player, messageManager.getMessage("teleport-busy"), NamedTextColor.RED);
                return true;
            }

            guiManager.openRtpGui(player);
            return true;
        }

        if (command.getName().equalsIgnoreCase("rtp")) {
            if (!(sender instanceof Player)) {
                sendMessage(sender, messageManager.getMessage("player-only"), NamedTextColor.RED);
                // Returning false makes Bukkit show the command's usage to the console sender.
                return false;
            }
            Player player = (Player) sender;
            if (!PermHelper.hasPermission(player, "simplertp.rtp")) {
                sendMessage(player, messageManager.getMessage("no-permission"), NamedTextColor.RED);
                return true;
            }
            
            UUID playerUUID = player.getUniqueId();
            
            // Only a bare /rtp opens the GUI. Any argument goes on to the direct teleport paths.
            if (guiManager.shouldOpenOnRtp() && args.length == 0) {
                if (!guiManager.isGuiEnabled()) {
                    sendMessage(player, messageManager.getMessage("gui-disabled"), NamedTextColor.RED);
                    return true;
                }
                if (teleportManager.hasActiveTeleport(playerUUID)) {
                    sendMessage(player, messageManager.getMessage("teleport-busy"), NamedTextColor.RED);
                    return true;
                }
                guiManager.openRtpGui(player);
                return true;
            }

            // Biome-only RTP: /rtp biome <biome>
            if (args.length > 0 && args[0].equalsIgnoreCase("biome")) {
                if (!configManager.isBiomeRtpEnabled()) {
                    sendMessage(player, messageManager.getMessage("biome-disabled"), NamedTextColor.RED);
                    return true;
                }
                if (!PermHelper.hasPermission(player, "simplertp.biome")) {
                    sendMessage(player, messageManager.getMessage("biome-no-permission"), NamedTextColor.RED);
                    return true;
                }
                if (args.length < 2) {
                    sendMessage(player, messageManager.getMessage("biome-usage"), NamedTextColor.RED);
                    return true;
                }
                Biome biome = parseBiome(args[1]);
                if (biome == null) {
                    sendMessage(player, messageManager.getMessage("biome-invalid", "biome", args[1]), NamedTextColor.RED);
                    return true;
                }
                World currentWorld = player.getWorld();
                int radiusForBiome = configManager.getBiomeRtpRadius();
                if (radiusForBiome <= 0) radiusForBiome = configManager.getRadius();
                tryStartTeleport(player, currentWorld, radiusForBiome, biome);
                return true;
            }
            
            World targetWorldToUse = configManager.getTargetWorld();
            // Null stands for the target world's own radius.
            Integer radiusToUse = null;
            
            Biome biomeFilter = null;
            if (args.length > 0) {
                String firstArg = args[0];
                // A world name wins over a number, so a world named "500" is chosen rather than
                // read as a radius.
                World requestedWorld = Bukkit.getWorld(firstArg);
                if (requestedWorld == null) {
                    try {
                        // If no world matches, the argument must be a radius in 1..100000.
                        // Anything else is reported as an unknown world.
                        int parsedRadius = Integer.parseInt(firstArg);
                        if (parsedRadius <= 0) {
                            sendMessage(player, "Radius must be greater than 0!", NamedTextColor.RED);
                            return true;
                        }
                        if (parsedRadius > 100000) {
                            sendMessage(player, "Radius cannot exceed 100000!", NamedTextColor.RED);
                            return true;
                        }
                        // With radius override disabled, a valid radius is accepted but ignored,
                        // and the world's own radius applies.
                        if (configManager.isRadiusOverrideEnabled()) radiusToUse = parsedRadius;
                    } catch (NumberFormatException e) {
                        sendMessage(player, messageManager.getMessage("world-not-found", "world", firstArg), NamedTextColor.RED);
                        return true;
                    }
                } else {
                    if (!PermHelper.hasWorldRtpPermission(player, firstArg)) {
                        sendMessage(player, messageManager.getMessage("world-no-permission", "world", firstArg), NamedTextColor.RED);
                        return true;
                    }
                    targetWorldToUse = requestedWorld;
                    if (args.length > 1) {
                        try {
                            // The second argument is a radius when it parses as an integer;
                            // otherwise the catch block below reads it as a biome. "/rtp myworld
                            // 2000 desert" and "/rtp myworld desert" both set a biome, and a third
                            // argument after a biome is ignored.
                            int parsedRadius = Integer.parseInt(args[1]);
                            if (parsedRadius <= 0) {
                                sendMessage(player, "Radius must be greater than 0!", NamedTextColor.RED);
                                return true;
                            }
                            if (parsedRadius > 100000) {
                                sendMessage(player, "Radius cannot exceed 100000!", NamedTextColor.RED);
                                return true;
                            }
                            if (configManager.isRadiusOverrideEnabled()) radiusToUse = parsedRadius;
                            if (args.length > 2) {
                                biomeFilter = parseBiome(args[2]);
                                if (biomeFilter == null) {
                                    sendMessage(player, messageManager.getMessage("biome-invalid", "biome", args[2]), NamedTextColor.RED);
                                    return true;
                                }
                            }
                        } catch (NumberFormatException e) {
                            biomeFilter = parseBiome(args[1]);
                            if (biomeFilter == null) {
                                sendMessage(player, messageManager.getMessage("biome-invalid", "biome", args[1]), NamedTextColor.RED);
                                return true;
                            }
                        }
                    }
                }
            }
            
            // Biome enablement and permission are checked before the busy and cooldown checks of
            // tryStartTeleport. A positive biome radius overrides any radius given on the command.
            if (biomeFilter != null) {
                if (!configManager.isBiomeRtpEnabled()) {
                    sendMessage(player, messageManager.getMessage("biome-disabled"), NamedTextColor.RED);
                    return true;
                }
                if (!PermHelper.hasPermission(player, "simplertp.biome")) {
                    sendMessage(player, messageManager.getMessage("biome-no-permission"), NamedTextColor.RED);
                    return true;
                }
                int radiusForBiome = configManager.getBiomeRtpRadius();
                if (radiusForBiome > 0) radiusToUse = radiusForBiome;
            }

            // radiusToUse may still be null here, which tryStartTeleport resolves to the world's
            // radius.
            tryStartTeleport(player, targetWorldToUse, radiusToUse, biomeFilter);
            return true;
        }
        // Unrecognised commands return false so Bukkit shows their usage.
        return false;
    }

    public long getCooldownRemaining(UUID playerUUID) {
        if (!cooldowns.containsKey(playerUUID)) {
            return 0;
        }
        long lastUsed = cooldowns.get(playerUUID);
        // Example: cooldown 30 s, last use at 10000 ms, now 25000 ms gives 10000 + 30000 - 25000 =
        // 15000 ms left. Once time is up the result is clamped to 0.
        long timeLeft = (lastUsed + (configManager.getCooldownTime() * 1000L)) - System.currentTimeMillis();
        return timeLeft > 0 ? timeLeft : 0;
    }

    public void setPlayerCooldown(UUID playerUUID) {
        cooldowns.put(playerUUID, System.currentTimeMillis());
    }

    /**
     * Returns the milliseconds left in the given world, never negative. The seconds are the
     * world's cooldown-time, or the lowest cooldown-permissions value the player holds, and
     * cooldown-per-world decides whether each world keeps its own cooldown.
     */
    public long getCooldownRemaining(UUID playerUUID, World world) {
        Player player = Bukkit.getPlayer(playerUUID);
        // An offline player gets no permission cooldowns. Among the permissions held, the smallest
        // value wins: holding 60 and 10 gives 10 s, used even when the world's own cooldown-time
        // is lower.
        OptionalLong lowestHeld = player == null ? OptionalLong.empty() : configManager.getLegacyPermissionCooldowns().entrySet().stream()
                .filter(entry -> PermHelper.hasPermission(player, entry.getKey()))
                .mapToLong(Map.Entry::getValue)
                .min();
        long seconds = lowestHeld.orElse(configManager.getWorldSettings(world).getCooldownTime());
        return cooldownTracker.remaining(playerUUID, world.getUID(), configManager.isPerWorldCooldown(), seconds, System.currentTimeMillis());
    }

    /**
     * The one start of a teleport, for a GUI click and for /rtp once its arguments are parsed. A
     * null radius means the world's radius. The cost is checked here and charged after the
     * teleport, and the cooldown starts when the request is accepted, not when the teleport
     * completes.
     */
    public void tryStartTeleport(Player player, World world, Integer radius, Biome biome) {
        // A missing or disabled world setting stops here. A null world is reported with an empty
        // name.
        WorldSettings settings = configManager.getWorldSettings(world);
        if (settings == null || !settings.isEnabled()) {
            sendMessage(player, messageManager.getMessage("world-disabled", "world", world != null ? world.getName() : ""), NamedTextColor.RED);
            return;
        }
        UUID playerUUID = player.getUniqueId();
        // Checked before the cooldown, so a player with a pending countdown sees the busy message.
        if (teleportManager.hasActiveTeleport(playerUUID)) {
            sendMessage(player, messageManager.getMessage("teleport-busy"), NamedTextColor.RED);
            return;
        }
        long cooldownRemaining = getCooldownRemaining(playerUUID, world);
        if (cooldownRemaining > 0) {
            // Integer division truncates, so 1500 ms left shows as 1 and 999 ms shows as 0.
            sendMessage(player, messageManager.getMessage("cooldown", "time", String.valueOf(cooldownRemaining / 1000)), NamedTextColor.RED);
            return;
        }
        double cost = settings.getCost();
        // Vault is only looked up when the world charges something. A null economy means the
        // teleport is free.
        Economy economy = cost > 0 ? getEconomy() : null;
        // has only checks the balance. The withdrawal happens in the callback below, which reports
        // success when there is no economy or the transaction succeeds.
        if (economy != null && !economy.has(player, cost)) {
            sendMessage(player, messageManager.getMessage("payment-failed"), NamedTextColor.RED);
            return;
        }
        // A null radius falls back to the world setting's radius. The countdown time comes from
        // the global config.
        teleportManager.teleportWithDelay(player, world, radius != null ? radius : settings.getRadius(), configManager.getCountdownTime(), biome, settings,
                () -> economy == null || economy.withdrawPlayer(player, cost).transactionSuccess());
        // Recorded once teleportWithDelay returns, so nothing is recorded if scheduling throws.
        cooldownTracker.record(playerUUID, world.getUID(), System.currentTimeMillis());
    }

    /**
     * Vault's economy when the Vault plugin is enabled and one is registered, else null, in which
     * case nothing is charged.
     */
    private Economy getEconomy() {
        // Checked first, so no service lookup happens without Vault.
        if (!getServer().getPluginManager().isPluginEnabled("Vault")) {
            return null;
        }
        RegisteredServiceProvider<Economy> registration = getServer().getServicesManager().getRegistration(Economy.class);
        return registration != null ? registration.getProvider() : null;
    }

    private static Biome parseBiome(String input) {
        if (input == null || input.isEmpty()) return null;
        // Normalises user input to enum form, so "dark forest" and "dark-forest" both become
        // DARK_FOREST. Any unknown name returns null.
        String key = input.toUpperCase().replace(' ', '_').replace('-', '_');
        try {
            return Biome.valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<String> getBiomeNamesForTab(String prefix) {
        return getBiomeNamesForTab(prefix, null);
    }

    /**
     * Biome names that fit the given dimension, judged by patterns in the biome name.
     */
    private static List<String> getBiomeNamesForTab(String prefix, World.Environment env) {
        // Matching ignores case, and suggestions are lowercase names that parseBiome uppercases
        // again.
        String lower = (prefix == null ? "" : prefix).toLowerCase();
        List<String> out = new ArrayList<>();
        for (Biome b : Biome.values()) {
            String name = b.name().toLowerCase();
            if (env != null) {
                // Classification is purely by substring, so any biome whose name contains "end"
                // counts as End-like. An environment other than the three named keeps every biome.
                boolean isNetherLike = name.contains("nether") || name.contains("crimson") || name.contains("warped") || name.contains("basalt") || name.contains("soul");
                boolean isEndLike = name.contains("end");
                if (env == World.Environment.NETHER && !isNetherLike) continue;
                if (env == World.Environment.THE_END && !isEndLike) continue;
                if (env == World.Environment.NORMAL && (isNetherLike || isEndLike)) continue;
            }
            if (name.startsWith(lower)) out.add(name);
        }
        return out;
    }

    private void sendMessage(CommandSender sender, String message, NamedTextColor color) {
        String prefix = messageManager.getPrefix();
        // Falls back to the config's prefix when the message file's prefix is empty, and always
        // puts a single space before the message.
        String prefixedMessage = (prefix.isEmpty() ? configManager.getMessagePrefix() : prefix) + " " + message;
        // Players get an Adventure component in the requested colour. Console senders get the same
        // text wrapped in the green escape codes, whatever colour was requested.
        if (sender instanceof Player) {
            adventure.player((Player) sender).sendMessage(Component.text(prefixedMessage).color(color));
        } else {
            sender.sendMessage(GREEN + prefixedMessage + RESET);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Stops a pending countdown so nothing fires for a player who has left.
        teleportManager.cancelTeleport(uuid);
        // This clears the older cooldown map only. CooldownTracker keeps the cooldown across a
        // rejoin.
        cooldowns.remove(uuid); // Clean up cooldowns
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Early return if movement cancellation is disabled
        if (!configManager.isCancelOnMove()) return;
        
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        
        // Early return if no active teleport
        if (!teleportManager.hasActiveTeleport(playerUUID)) return;
        
        Location startLocation = teleportManager.getTeleportStartLocation(playerUUID);
        Location currentLocation = event.getTo();
        
        // Early return if locations are null
        if (startLocation == null || currentLocation == null) return;
        
        // Measured from where the countdown started, not from the previous step, so small steps
        // add up. Turning the head alone gives 0. Moving from x 10.5 to 11.1 is 0.6 and cancels.
        double distance = startLocation.distance(currentLocation);
        if (distance > 0.5) {
            teleportManager.cancelTeleport(playerUUID);
            sendMessage(player, messageManager.getMessage("teleport-cancelled-move"), NamedTextColor.RED);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (command.getName().equalsIgnoreCase("rtp")) {
            if (args.length == 1) {
                // First argument - world names or "biome"
                String input = args[0].toLowerCase();
                
                // Add "biome" for biome-only RTP (same permission as biome selection)
                if (configManager.isBiomeRtpEnabled() && PermHelper.hasPermission(sender, "simplertp.biome") && "biome".startsWith(input)) {
                    completions.add("biome");
                }
                
                // Check whether the first argument is a number
                boolean isNumber = false;
                try {
                    // A numeric first argument is read as a radius, so world names are not
                    // suggested for it.
                    Integer.parseInt(input);
                    isNumber = true;
                } catch (NumberFormatException ignored) {
                }
                
                if (!isNumber) {
                    // Only suggest worlds if argument is not a number (could be a radius)
                    for (World world : Bukkit.getWorlds()) {
                        String worldName = world.getName();
                        if (worldName.toLowerCase().startsWith(input) && PermHelper.hasWorldRtpPermission(sender, worldName)) {
                            completions.add(worldName);
                        }
                    }
                }
            } else if (args.length == 2) {
                // Second argument - for "biome" it's biome name, for world it's radius or biome
                String firstArg = args[0];
                
                if (firstArg.equalsIgnoreCase("biome")) {
                    // Biome-only: biome name
                    if (!configManager.isBiomeRtpEnabled() || !PermHelper.hasPermission(sender, "simplertp.biome")) {
                        return completions;
                    }
                    // Console senders have no world, so they get every biome unfiltered.
                    World targetWorld = sender instanceof Player ? ((Player) sender).getWorld() : null;
                    if (targetWorld != null) {
                        completions.addAll(getBiomeNamesForTab(args[1], targetWorld.getEnvironment()));
                    } else {
                        completions.addAll(getBiomeNamesForTab(args[1]));
                    }
                } else {
                    // World: suggest radius values and biome names
                    World world = Bukkit.getWorld(firstArg);
                    if (world != null && PermHelper.hasWorldRtpPermission(sender, firstArg)) {
                        // Fixed example radii, offered alongside biome names that suit the chosen
                        // world's environment.
                        completions.add("100");
                        completions.add("500");
                        completions.add("1000");
                        completions.add("5000");
                        completions.addAll(getBiomeNamesForTab(args[1], world.getEnvironment()));
                    }
                }
            } else if (args.length == 3) {
                // Third argument - biome name (only valid for world form)
                String firstArg = args[0];
                World world = Bukkit.getWorld(firstArg);
                if (world != null) {
                    try {
                        // First argument was a valid world, now provide biome suggestions
                        Integer.parseInt(args[1]); // Validate second arg is a number
                        if (PermHelper.hasWorldRtpPermission(sender, firstArg)) {
                            // Only allow biome selection if biome RTP is enabled and permission is granted
                            if (configManager.isBiomeRtpEnabled() && PermHelper.hasPermission(sender, "simplertp.biome")) {
                                completions.addAll(getBiomeNamesForTab(args[2], world.getEnvironment()));
                            }
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        
        // Empty for other commands and for argument counts above three.
        return completions;
    }
}
