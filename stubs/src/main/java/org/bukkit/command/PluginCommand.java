// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command from plugin.yml; executor and tab completer default to the owning plug-in. */
public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String description, String usage, List<String> aliases, Plugin owner) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public CommandExecutor getExecutor() {
        return executor != null ? executor : owner instanceof CommandExecutor e ? e : null;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter != null ? tabCompleter : owner instanceof TabCompleter t ? t : null;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.tabCompleter = completer;
    }
}
