// Stand-in for the server internals adventure sends title packets to, written for this project's tests and runner.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/** Hands every packet sent to the player to the receiver (the stand-in player). */
public class ServerGamePacketListenerImpl {
    private final Consumer<Packet> receiver;

    public ServerGamePacketListenerImpl(Consumer<Packet> receiver) {
        this.receiver = receiver;
    }

    public void send(Packet packet) {
        receiver.accept(packet);
    }
}
