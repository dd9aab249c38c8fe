// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    boolean isPermissionSet(String name);

    boolean isOp();

    void setOp(boolean value);

    /** Base of Player.Spigot; nothing on the paths used here calls it directly. */
    class Spigot {
    }
}
