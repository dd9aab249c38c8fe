// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration configuration;

    YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Written as "# " comment lines above the values. */
    public YamlConfigurationOptions header(String value) {
        configuration.header = value;
        return this;
    }

    /** When on, isSet, getKeys and saving include the defaults' values. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        configuration.copyDefaults = value;
        return this;
    }
}
