// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
