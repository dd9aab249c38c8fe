/*
 * Static permission checks in which the "*" node or "simplertp.*" passes every check alongside the
 * specific node.
 */
package net.peldario;

import java.util.Locale;

import org.bukkit.command.CommandSender;

public class PermHelper {

    public static boolean hasPermission(CommandSender sender, String permission) {
        return sender.hasPermission("*")
                || sender.hasPermission("simplertp.*")
                || sender.hasPermission(permission);
    }

    public static boolean hasWorldRtpPermission(CommandSender sender, String worldName) {
        // Uses Locale.ROOT lowercasing, so "World_Nether" checks "simplertp.world.world_nether"
        // and then falls back to "simplertp.world.*".
        String w = worldName.toLowerCase(Locale.ROOT);
        if (hasPermission(sender, "simplertp.world." + w)) {
            return true;
        }
        return hasPermission(sender, "simplertp.world.*");
    }
}
