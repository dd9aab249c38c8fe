// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Main-thread tasks; a delay of 0 means the next tick. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
