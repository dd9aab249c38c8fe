// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.event;

public interface Listener {
}
