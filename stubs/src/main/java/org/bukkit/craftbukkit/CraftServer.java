// Stand-in for the server internals adventure sends title packets to, written for this project's tests and runner.
package org.bukkit.craftbukkit;

import java.io.File;
import java.util.List;
import java.util.Set;

import host.StandInServer;

/** The host under CraftBukkit's class name, so adventure-platform-bukkit takes its CraftBukkit route. */
public class CraftServer extends StandInServer {
    public CraftServer(File root, Set<String> options) {
        super(root, options);
    }

    public CraftServer(File root, Set<String> options, List<String> worldSpecs) {
        super(root, options, worldSpecs);
    }
}
