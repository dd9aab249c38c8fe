// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
