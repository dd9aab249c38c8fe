// Stand-in for the server internals adventure sends title packets to, written for this project's tests and runner.
package org.bukkit.craftbukkit.entity;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.entity.Player;

public abstract class CraftPlayer implements Player {
    public abstract ServerPlayer getHandle();
}
