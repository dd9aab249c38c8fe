// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit;

public interface WorldBorder {
    double getSize();

    void setSize(double size);

    Location getCenter();
}
