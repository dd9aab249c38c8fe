// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.event;

import org.bukkit.Bukkit;

import host.StandInPluginManager;

/** Registrations live in the current server's plug-in manager. */
public class HandlerList {
    public static void unregisterAll(Listener listener) {
        ((StandInPluginManager) Bukkit.getPluginManager()).unregisterAll(listener);
    }
}
