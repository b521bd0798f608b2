// Stand-in for Minecraft's Connection: a network connection (none is opened here).
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    public Connection(PacketFlow receiving) { this.receiving = receiving; }
}
