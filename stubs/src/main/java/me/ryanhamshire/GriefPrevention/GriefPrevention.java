// Stand-in for GriefPrevention, written for this project's tests and runner.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.plugin.java.JavaPlugin;

/** Loaded by the stand-in server only when asked (--griefprevention). */
public class GriefPrevention extends JavaPlugin {
    public static GriefPrevention instance;
    public DataStore dataStore;

    @Override
    public void onEnable() {
        dataStore = new DataStore();
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }
}
