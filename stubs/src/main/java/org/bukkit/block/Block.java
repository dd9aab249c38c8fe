// Stand-in for the Bukkit API, written for this project's tests and runner.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();

    boolean isLiquid();
}
