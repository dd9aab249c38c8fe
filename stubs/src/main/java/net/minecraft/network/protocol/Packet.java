// Stand-in for the server internals adventure sends title packets to, written for this project's tests and runner.
package net.minecraft.network.protocol;

public interface Packet {
}
