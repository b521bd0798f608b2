// Stand-in for Minecraft's Packet: a game packet (the stand-in server keeps them, no network).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {}
