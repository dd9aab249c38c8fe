// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section held in a LinkedHashMap. Lookups without an explicit default fall back to the root's
 * defaults configuration at the same full path; lookups with one never do.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    /** Creates a root section. */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** The defaults of the root configuration; overridden by FileConfiguration. */
    protected Configuration rootDefaults() {
        return null;
    }

    /** Whether the root copies its defaults (isSet, getKeys and saving then include them). */
    protected boolean rootCopyDefaults() {
        return false;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.rootDefaults();
        if (defaults == null) {
            return null;
        }
        return defaults.get(path.isEmpty() ? fullPath : fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /** The section owning the last key of path, created on the way when create is set; else null if missing. */
    private MemorySection walk(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = new MemorySection(section, key);
                section.map.put(key, child);
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, "", deep, keys);
        // Bukkit adds the defaults' keys before the section's own; here the section's own keys
        // come first, which also changes the order of getValues and of saved files.
        if (root.rootCopyDefaults() && getDefault("") instanceof MemorySection defaults) {
            collectKeys(defaults, "", deep, keys);
        }
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> keys) {
        section.map.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof MemorySection child) {
                collectKeys(child, prefix + key + ".", true, keys);
            }
        });
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) {
            values.put(key, get(key));
        }
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.rootCopyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = walk(path, false);
        Object value = section == null ? null : section.map.get(lastKey(path));
        return value != null ? value : def;
    }

    /** null removes; a ConfigurationSection is deep-copied and a Map becomes a section. */
    @Override
    public void set(String path, Object value) {
        MemorySection section = walk(path, value != null);
        if (section == null) {
            return;
        }
        String key = lastKey(path);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof ConfigurationSection source) {
            // Bukkit's MemorySection stores a Map or section value as given; this stub copies
            // either into a new child section, so later changes to the source do not show here.
            MemorySection copy = new MemorySection(section, key);
            source.getValues(false).forEach(copy::set);
            section.map.put(key, copy);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection copy = new MemorySection(section, key);
            values.forEach((k, v) -> copy.set(String.valueOf(k), v));
            section.map.put(key, copy);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection parent = walk(path, true);
        MemorySection section = new MemorySection(parent, lastKey(path));
        parent.map.put(lastKey(path), section);
        return section;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The section at path; when only the defaults hold one there, an empty section is created and returned. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                // Bukkit keeps only strings and primitive wrappers here; this stub adds the
                // toString of any non-null item, such as a nested list or map.
                if (item != null) {
                    out.add(item.toString());
                }
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Number n) {
                    out.add(n.intValue());
                } else if (item instanceof String s) {
                    try {
                        // Bukkit parses strings without trimming and also turns Character items
                        // into their code; here " 5 " gives 5 and characters are skipped.
                        out.add(Integer.parseInt(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: skipped
                    }
                }
            }
        }
        return out;
    }

    @Override
    public String toString() {
        // Bukkit names the root's class here instead of listing the values.
        return getClass().getSimpleName() + "[path='" + fullPath + "', values=" + map + "]";
    }
}
