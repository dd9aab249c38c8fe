// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.command;

import java.util.List;

/**
 * Lacks Bukkit's execute method and setters; values stay as constructed.
 */
public abstract class Command {
    private final String name;
    private final String description;
    private final String usage;
    private final List<String> aliases;

    protected Command(String name, String description, String usage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usage = usage;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
