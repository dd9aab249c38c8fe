// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit;

public enum Particle {
    PORTAL, CLOUD, END_ROD, FLAME
}
