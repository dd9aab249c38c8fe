// Stand-in host server, written for this project's tests and runner.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.craftbukkit.CraftServer;

/**
 * java -jar stubs-1.0-server.jar [--dir run] [--vault] [--griefprevention] [--world name:ENV]... [plugin.jar ...]
 *
 * <p>Copies the jars into dir/plugins, starts the server with one player (Steve), then runs the lines
 * typed on standard input between ticks, 20 ticks a second. "stop" or the end of input exits.
 */
public final class Runner {
    private static final String END = new String("end of input");

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        File dir = new File("run");
        Set<String> options = new HashSet<>();
        List<String> worlds = new ArrayList<>();
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[++i]);
                case "--vault" -> options.add("vault");
                case "--griefprevention" -> options.add("griefprevention");
                case "--world" -> worlds.add(args[++i]);
                default -> jars.add(new File(args[i]));
            }
        }
        File plugins = new File(dir, "plugins");
        plugins.mkdirs();
        for (File jar : jars) {
            Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        StandInServer server = new CraftServer(dir, options, worlds);
        server.loadPluginJars();
        server.enablePlugins();
        server.join("Steve");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // treated as the end of input
            }
            lines.add(END);
        }, "stdin-reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        loop:
        while (true) {
            String line;
            while ((line = lines.poll()) != null) {
                if (line == END) {
                    break loop;
                }
                System.out.println("> " + line);
                server.execute(line);
                if (server.isStopped()) {
                    break loop;
                }
            }
            server.tick(1);
            nextTick += 50_000_000L;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        }
        server.shutdown();
        System.out.flush();
        System.exit(0);
    }
}
