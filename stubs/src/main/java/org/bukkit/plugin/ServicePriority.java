// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
