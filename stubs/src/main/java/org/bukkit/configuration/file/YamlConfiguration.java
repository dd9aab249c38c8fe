// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** YAML through SnakeYAML: block style, indent 2, keys in insertion order. */
public class YamlConfiguration extends FileConfiguration {

    /**
     * Returns a fresh options object on each call, where Bukkit keeps one; the settings still land
     * on this configuration's fields.
     */
    public YamlConfigurationOptions options() {
        return new YamlConfigurationOptions(this);
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        Map<?, ?> values = (Map<?, ?>) plain(this);
        if (!values.isEmpty()) {
            DumperOptions options = new DumperOptions();
            options.setIndent(2);
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setSplitLines(false);
            out.append(new Yaml(options).dump(values));
        }
        return out.toString();
    }

    /** Sections become maps; lists and maps are copied so that no YAML anchors are written for shared ones. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> out.put(key, plain(section.get(key))));
            return out;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::plain).collect(Collectors.toList());
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        return value;
    }

    @Override
    public void loadFromString(String contents) {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (RuntimeException e) {
            // Bukkit throws its checked InvalidConfigurationException for broken YAML and for a
            // top level that is not a mapping; this stub throws IllegalArgumentException in both
            // cases.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new IllegalArgumentException("The top level of the YAML is not a mapping");
        }
        map.clear();
        if (loaded != null) {
            ((Map<?, ?>) loaded).forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    /** A missing file gives an empty configuration; a broken one too, with a logged message. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                logger().log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    /** Reads the reader to its end and closes it. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.loadFromString(in.lines().collect(Collectors.joining("\n")));
        } catch (Exception e) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    private static Logger logger() {
        return Bukkit.getServer() != null ? Bukkit.getLogger() : Logger.getLogger(YamlConfiguration.class.getName());
    }
}
