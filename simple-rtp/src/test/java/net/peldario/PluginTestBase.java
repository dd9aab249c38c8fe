package net.peldario;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.StandInPlayer;
import host.StandInServer;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in as the stand-in server loads it: files written into its data folder first,
 * then enabled, with one player online.
 */
abstract class PluginTestBase {
    @TempDir
    Path root;
    StandInServer server;
    StandInPlayer player;

    /** Starts with the given config.yml content; null keeps the bundled one. */
    void start(String config, String... options) throws IOException {
        start(config == null ? Map.of() : Map.of("config.yml", config), List.of(), options);
    }

    void start(Map<String, String> files, List<String> worlds, String... options) throws IOException {
        Path data = dataFolder();
        Files.createDirectories(data);
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.writeString(data.resolve(file.getKey()), file.getValue());
        }
        Set<String> all = new HashSet<>(List.of(options));
        all.add("quiet");
        server = worlds.isEmpty() ? new CraftServer(root.toFile(), all) : new CraftServer(root.toFile(), all, worlds);
        server.loadPluginFromClasspath();
        server.enablePlugins();
        player = server.join("Steve");
    }

    Path dataFolder() {
        return root.resolve("plugins/Simple_RTP");
    }

    /** Runs the lines one after another and returns what they printed. */
    List<String> run(String... lines) {
        List<String> printed = new ArrayList<>();
        for (String line : lines) {
            printed.addAll(server.execute(line));
        }
        return printed;
    }

    /** Runs a command, then ticks until a teleport arrives or the ticks run out. */
    Location teleport(String command, int maxTicks) {
        int before = player.teleports().size();
        run(command);
        return awaitTeleport(before, maxTicks);
    }

    /** The teleport after the first {@code before} ones, ticking for it at most maxTicks times. */
    Location awaitTeleport(int before, int maxTicks) {
        for (int i = 0; i < maxTicks && player.teleports().size() == before; i++) {
            server.tick(1);
        }
        return player.teleports().size() > before ? player.teleports().get(before) : null;
    }

    /** Asserts that the spot lies at most radius blocks from its world's spawn on x and on z. */
    static void assertNearSpawn(Location target, double radius) {
        Location spawn = target.getWorld().getSpawnLocation();
        assertTrue(Math.abs(target.getX() - spawn.getX()) <= radius && Math.abs(target.getZ() - spawn.getZ()) <= radius,
                target + " within " + radius + " of " + spawn);
    }

    boolean chatContains(String text) {
        return contains(player.chat(), text);
    }

    /** Whether a line holds the text once its colour codes are removed. */
    static boolean contains(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.replaceAll("§.", "").contains(text));
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.shutdown();
        }
    }
}
