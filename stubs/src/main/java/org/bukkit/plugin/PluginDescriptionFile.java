// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * plugin.yml: name, version, main, depend, softdepend, commands (usage, aliases, description) and the
 * default of each permission node (true, false, op or not op; op when unset).
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private List<String> depend = List.of();
    // adventure-platform-bukkit replaces this list by reflection, so the name and type are fixed.
    private List<String> softDepend = List.of();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public PluginDescriptionFile(InputStream stream) {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs at least name and main");
        }
        name = map.get("name").toString();
        main = map.get("main").toString();
        version = String.valueOf(map.get("version"));
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((cmd, props) -> {
                Map<String, Object> values = new LinkedHashMap<>();
                if (props instanceof Map<?, ?> p) {
                    p.forEach((k, v) -> values.put(k.toString(), v));
                }
                values.put("aliases", strings(values.get("aliases")));
                commands.put(cmd.toString(), values);
            });
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((node, props) -> {
                Object def = props instanceof Map<?, ?> p ? p.get("default") : null;
                permissionDefaults.put(node.toString(), def == null ? "op" : def.toString().toLowerCase(Locale.ROOT));
            });
        }
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(item -> out.add(String.valueOf(item)));
        } else if (value != null) {
            out.add(value.toString());
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its properties; "aliases" is always a list of strings. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Stand-in accessor: permission node to its default (true, false, op, not op). */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }
}
