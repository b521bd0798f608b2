// Stand-in for Minecraft's ClientboundSoundPacket: a sound at a position (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSoundPacket(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source, double x, double y, double z, float volume, float pitch, long seed) implements Packet<ClientGamePacketListener> {}
