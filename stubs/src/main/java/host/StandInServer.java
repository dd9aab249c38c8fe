// Stand-in host server, written for this project's tests and runner.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;

/**
 * The host: worlds, players, plug-ins, the tick loop and the typed lines of the runner. Every line
 * it prints is kept in output(); execute() returns the lines one typed line caused.
 */
public class StandInServer implements Server {
    private static final String HELP = "Lines: /<command> [args] | console <command> | tab <partial> | click <slot>"
            + " | move <dx> <dy> <dz> | quit | join | op | perm +node|-node | money <amount>"
            + " | claim <world> <x1> <z1> <x2> <z2> | wait <ticks> | stop";

    private final File root;
    private final boolean quiet;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInServices services = new StandInServices();
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<String> output = new ArrayList<>();
    private final Map<String, String> lastLines = new HashMap<>();
    private final Map<String, Integer> particleTotals = new LinkedHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private List<String> capture;
    private StandInPlayer current;
    private VaultStandIn vault;
    private GriefPrevention griefPrevention;
    private boolean stopped;

    public StandInServer(File root, Set<String> options) {
        this(root, options, List.of());
    }

    /** worldSpecs are "name:ENV" (NORMAL, NETHER, THE_END); when given they replace the default three worlds. */
    public StandInServer(File root, Set<String> options, List<String> worldSpecs) {
        if (Bukkit.getServer() instanceof StandInServer old) {
            old.shutdown();
        }
        Bukkit.setServer(this);
        this.root = root;
        this.quiet = options.contains("quiet");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel().getName() + " " : "";
                List<String> lines = formatter.formatMessage(record).lines().toList();
                for (int i = 0; i < lines.size(); i++) {
                    print(null, "[log] " + (i == 0 ? level : "") + lines.get(i));
                }
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    trace.toString().lines().forEach(line -> print(null, "[log] " + line));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        if (worldSpecs.isEmpty()) {
            addWorld("world", World.Environment.NORMAL, 20000);
            addWorld("world_nether", World.Environment.NETHER, 20000);
            addWorld("world_the_end", World.Environment.THE_END, 20000);
        } else {
            for (String spec : worldSpecs) {
                int colon = spec.indexOf(':');
                String env = colon < 0 ? "NORMAL" : spec.substring(colon + 1).toUpperCase(Locale.ROOT);
                addWorld(colon < 0 ? spec : spec.substring(0, colon), World.Environment.valueOf(env), 60000000);
            }
        }
        writeBStatsConfig();
        if (options.contains("vault")) {
            vault = new VaultStandIn();
            register(vault, new PluginDescriptionFile("Vault", "stand-in", VaultStandIn.class.getName()), getClass().getClassLoader());
        }
        if (options.contains("griefprevention")) {
            griefPrevention = new GriefPrevention();
            register(griefPrevention, new PluginDescriptionFile("GriefPrevention", "stand-in", GriefPrevention.class.getName()),
                    getClass().getClassLoader());
        }
    }

    private void addWorld(String name, World.Environment environment, double borderSize) {
        worlds.put(name, new StandInWorld(this, name, environment, borderSize));
    }

    /** bStats reads this before it would reach the network: it stays disabled. */
    private void writeBStatsConfig() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("enabled", false);
        config.set("serverUuid", UUID.randomUUID().toString());
        try {
            config.save(new File(root, "plugins/bStats/config.yml"));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not write the bStats config", e);
        }
    }

    // ---- plug-ins ----

    /** Loads every jar in root/plugins through its own class loader (parent: the server's), reading plugin.yml. */
    public void loadPluginJars() {
        File[] jars = new File(root, "plugins").listFiles(f -> f.getName().endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                PluginDescriptionFile description;
                try (JarFile file = new JarFile(jar)) {
                    ZipEntry entry = file.getEntry("plugin.yml");
                    if (entry == null) {
                        logger.warning("Could not load '" + jar + "': no plugin.yml");
                        continue;
                    }
                    try (InputStream in = file.getInputStream(entry)) {
                        description = new PluginDescriptionFile(in);
                    }
                }
                // Each jar's loader has only the server's loader as parent, so one plug-in cannot
                // load classes from another jar. Bukkit's plug-in class loaders also look up
                // classes of the other loaded plug-ins, which this stub never does.
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                loaders.add(loader);
                // Two jars that declare the same name are both loaded here, while Bukkit skips the
                // second with an ambiguous plug-in name error.
                instantiate(description, loader);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not load '" + jar + "'", t);
            }
        }
    }

    /** For tests: plugin.yml and the main class come from the context class loader. */
    public Plugin loadPluginFromClasspath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            return instantiate(new PluginDescriptionFile(in), loader);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the plug-in from the class path", e);
        }
    }

    private JavaPlugin instantiate(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        return register(plugin, description, loader);
    }

    private JavaPlugin register(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader);
        plugin.getLogger().info("Loading " + description.getName() + " v" + description.getVersion());
        // onLoad runs as soon as each plug-in is made, before later jars are read, so getPlugin
        // for a later plug-in returns null from inside onLoad. Bukkit calls every onLoad only
        // after all plug-ins are loaded.
        plugin.onLoad();
        pluginManager.add(plugin);
        return plugin;
    }

    /**
     * Enables the loaded plug-ins: the stand-ins (loaded first) first, then each one after the loaded
     * plug-ins it names in depend or softdepend; one missing a hard dependency is not enabled.
     */
    public void enablePlugins() {
        List<Plugin> pending = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        pending.removeIf(Plugin::isEnabled);
        while (!pending.isEmpty()) {
            // Only depend and softdepend order this. loadbefore from plugin.yml is ignored,
            // although Bukkit honours it when ordering plug-ins.
            Plugin next = pending.stream().filter(p -> dependencies(p).stream()
                    .noneMatch(d -> pending.stream().anyMatch(q -> q != p && q.getName().equals(d))))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            String missing = next.getDescription().getDepend().stream()
                    .filter(d -> !pluginManager.isPluginEnabled(d)).findFirst().orElse(null);
            // By now the plug-in has been loaded and onLoad has run. Bukkit checks hard
            // dependencies before loading, so such a plug-in is never loaded there and never gets
            // onLoad.
            if (missing != null) {
                logger.severe("Could not enable " + next.getName() + ": missing dependency " + missing);
                continue;
            }
            pluginManager.enablePlugin(next);
        }
    }

    private static List<String> dependencies(Plugin plugin) {
        List<String> all = new ArrayList<>(plugin.getDescription().getDepend());
        all.addAll(plugin.getDescription().getSoftDepend());
        return all;
    }

    /** The default of a permission node from any loaded plugin.yml, or null when no plug-in declares it. */
    String permissionDefault(String node) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            String def = plugin.getDescription().getPermissionDefaults().get(node);
            if (def != null) {
                return def;
            }
        }
        return null;
    }

    /** Disables the plug-ins in reverse order (onDisable), cancels every task. Later calls do nothing. */
    public void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        List<Plugin> all = Arrays.asList(pluginManager.getPlugins());
        for (int i = all.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(all.get(i));
        }
        scheduler.cancelTasks(null);
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
        flushParticles();
    }

    public boolean isStopped() {
        return stopped;
    }

    // ---- players and ticks ----

    /** Creates or reuses the player, puts it at the spawn of the first world and fires PlayerJoinEvent. */
    public StandInPlayer join(String name) {
        StandInPlayer player = players.computeIfAbsent(name, n -> new StandInPlayer(this, n));
        current = player;
        if (!player.isOnline()) {
            player.setLocation(getWorlds().get(0).getSpawnLocation());
            player.setOnline(true);
            logger.info(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        return player;
    }

    /** The player joined last (it may have quit since), or null. */
    public StandInPlayer player() {
        return current;
    }

    public VaultStandIn vault() {
        return vault;
    }

    public GriefPrevention griefPrevention() {
        return griefPrevention;
    }

    /** Advances the tick loop: due tasks run, then particle totals of the tick are printed. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks && !stopped; i++) {
            scheduler.tick();
            flushParticles();
        }
    }

    public List<String> output() {
        return output;
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    /** Records and echoes a line; a line equal to the last one on the same channel is not printed again. */
    synchronized void print(String channel, String line) {
        if (channel != null && line.equals(lastLines.put(channel, line))) {
            return;
        }
        output.add(line);
        if (capture != null) {
            capture.add(line);
        }
        if (!quiet) {
            System.out.println(line);
        }
    }

    void particles(StandInPlayer player, Particle particle, int count) {
        particleTotals.merge(player.getName() + "\t" + particle.name(), count, Integer::sum);
    }

    private void flushParticles() {
        particleTotals.forEach((key, total) -> {
            String player = key.substring(0, key.indexOf('\t'));
            print(player + ":particle", "[particle] " + key.substring(key.indexOf('\t') + 1) + " x" + total);
        });
        particleTotals.clear();
    }

    // ---- typed lines ----

    /** Runs one typed line and returns the lines printed because of it (including those of wait). */
    public List<String> execute(String line) {
        List<String> lines = new ArrayList<>();
        capture = lines;
        lastLines.clear();
        try {
            run(line.stripLeading());
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            print(null, HELP);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Could not run '" + line + "'", e);
        } finally {
            flushParticles();
            capture = null;
        }
        return lines;
    }

    private void run(String line) {
        if (line.isBlank()) {
            return;
        }
        String[] words = line.trim().split("\\s+");
        // kept untrimmed at the end: a trailing space asks tab for the next argument
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).stripLeading() : "";
        if (line.startsWith("/")) {
            if (online()) {
                dispatch(current, line.substring(1));
            }
            return;
        }
        switch (words[0]) {
            case "console" -> dispatch(console, rest);
            case "tab" -> {
                boolean asPlayer = rest.startsWith("/") && current != null && current.isOnline();
                tabComplete(asPlayer ? current : console, rest.startsWith("/") ? rest.substring(1) : rest);
            }
            case "click" -> {
                if (online()) {
                    click(Integer.parseInt(words[1]));
                }
            }
            case "move" -> {
                if (online()) {
                    Location from = current.getLocation();
                    Location to = from.clone().add(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                            Double.parseDouble(words[3]));
                    PlayerMoveEvent event = new PlayerMoveEvent(current, from, to);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        // The original destination is used even if a handler changed the event's
                        // to location. Bukkit moves the player to the event's final destination.
                        current.setLocation(to);
                    }
                }
            }
            case "quit" -> {
                if (online()) {
                    pluginManager.callEvent(new PlayerQuitEvent(current));
                    current.setOnline(false);
                    logger.info(current.getName() + " left the game");
                }
            }
            case "join" -> join(current != null ? current.getName() : "Steve");
            case "op" -> {
                if (online()) {
                    current.setOp(true);
                    logger.info("Made " + current.getName() + " a server operator");
                }
            }
            case "perm" -> {
                if (words.length < 2 || !(words[1].startsWith("+") || words[1].startsWith("-"))) {
                    print(null, HELP);
                } else if (online()) {
                    current.setPermission(words[1].substring(1), words[1].startsWith("+"));
                    logger.info("Set permission " + words[1].substring(1) + "=" + words[1].startsWith("+") + " for " + current.getName());
                }
            }
            case "money" -> {
                if (vault == null) {
                    logger.warning("Vault is not loaded (start with --vault)");
                } else if (online()) {
                    vault.ledger().setBalance(current, Double.parseDouble(words[1]));
                }
            }
            case "claim" -> {
                World world = getWorld(words.length > 1 ? words[1] : "");
                if (griefPrevention == null || griefPrevention.dataStore == null) {
                    logger.warning("GriefPrevention is not loaded (start with --griefprevention)");
                } else if (world == null) {
                    logger.warning("Unknown world " + (words.length > 1 ? words[1] : ""));
                } else {
                    Claim claim = new Claim(world, Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                            Integer.parseInt(words[4]), Integer.parseInt(words[5]));
                    griefPrevention.dataStore.addClaim(claim);
                    logger.info("Added " + claim);
                }
            }
            case "wait" -> tick(Integer.parseInt(words[1]));
            case "stop" -> shutdown();
            default -> print(null, HELP);
        }
    }

    private boolean online() {
        if (current == null || !current.isOnline()) {
            logger.warning("No player is online (type join)");
            return false;
        }
        return true;
    }

    private PluginCommand findCommand(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin.isEnabled() && plugin instanceof JavaPlugin javaPlugin) {
                PluginCommand command = javaPlugin.getCommand(label);
                if (command != null) {
                    return command;
                }
            }
        }
        return null;
    }

    /** Runs a command line (without the slash); when the executor returns false the usage is sent. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = findCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // The executor runs without the permission check that Bukkit's PluginCommand.execute
            // makes first. A sender lacking the command's permission therefore still reaches
            // onCommand, and no permission message is sent.
            if (!command.getExecutor().onCommand(sender, command, label, args) && !command.getUsage().isEmpty()) {
                for (String usageLine : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(usageLine);
                }
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getName(), t);
        }
    }

    /** Splits on spaces, keeping a trailing empty argument, and prints the suggestions. */
    private void tabComplete(CommandSender sender, String partial) {
        String[] words = partial.split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        List<String> suggestions = null;
        if (command != null && command.getTabCompleter() != null) {
            TabCompleter completer = command.getTabCompleter();
            try {
                suggestions = completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Unhandled exception during tab completion of '" + partial + "'", t);
            }
        }
        // When the completer returns null, or there is none, this prints an empty list. Bukkit's
        // PluginCommand instead falls back to the executor when it is a TabCompleter. If that also
        // gives null, it suggests the names of online players matching the last argument.
        print(null, "[tab] " + String.join(", ", suggestions == null ? List.of() : suggestions));
    }

    private void click(int rawSlot) {
        InventoryView view = current.getOpenInventory();
        if (view == null) {
            logger.warning("No inventory is open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        pluginManager.callEvent(event);
        print(null, "[click] slot " + rawSlot + " cancelled=" + event.isCancelled());
    }

    // ---- Server ----

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServices getServicesManager() {
        return services;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot of the players online at the call. The Bukkit server returns a live
        // unmodifiable view that follows later joins and quits.
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public World getWorld(String name) {
        World world = worlds.get(name);
        if (world != null) {
            return world;
        }
        return worlds.values().stream().filter(w -> w.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new StandInBossBar(title, color, style, flags);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        // The id and name are dropped and never checked, whereas Bukkit's profiles keep them and
        // reject a call in which both are null.
        return new StandInProfile();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false, whereas a real server reports its configured online mode.
        return false;
    }
}
