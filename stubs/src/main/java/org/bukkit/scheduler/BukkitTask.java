// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.scheduler;

public interface BukkitTask {

    boolean isCancelled();

    void cancel();
}
