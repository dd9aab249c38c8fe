// Stand-in host server, written for this project's tests and runner.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main-thread tasks run by tick(): a task is due at least one tick after the tick it was scheduled
 * from, and due tasks run in order of due tick, then scheduling order.
 */
public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;
    private long nextOrder;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /** A period of 0 runs once; a null owner is the server itself. */
    Task schedule(Plugin owner, Runnable runnable, long delay, long period) {
        if (owner != null && !owner.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, which is not an
            // IllegalStateException, so code that catches one will not catch the other.
            throw new IllegalStateException("Plugin " + owner.getName() + " attempted to register a task while disabled");
        }
        Task task = new Task(nextId++, owner, runnable, currentTick + Math.max(1, delay), period, nextOrder++);
        tasks.add(task);
        return task;
    }

    void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(t -> !t.cancelled && t.due <= currentTick)
                .sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.order)).toList();
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.due = currentTick + task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.runnable.run();
            } catch (Throwable t) {
                String owner = task.owner == null ? "the server" : task.owner.getName() + " v" + task.owner.getDescription().getVersion();
                server.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + owner + " generated an exception", t);
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }

    void cancelTasks(Plugin owner) {
        tasks.stream().filter(t -> owner == null || t.owner == owner).forEach(t -> t.cancelled = true);
        tasks.removeIf(t -> t.cancelled);
    }

    static final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private final long order;
        private long due;
        private boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, long due, long period, long order) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
            this.order = order;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
