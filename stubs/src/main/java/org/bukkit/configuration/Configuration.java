// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.configuration;

/** A root section that can fall back to a defaults configuration. */
public interface Configuration extends ConfigurationSection {
    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
