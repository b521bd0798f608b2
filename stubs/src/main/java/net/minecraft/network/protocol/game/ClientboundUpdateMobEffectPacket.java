// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: an effect added to an entity (held as data; nothing is sent over a network).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundUpdateMobEffectPacket(int entityId, net.minecraft.world.effect.MobEffectInstance effect, boolean blend) implements Packet<ClientGamePacketListener> {}
