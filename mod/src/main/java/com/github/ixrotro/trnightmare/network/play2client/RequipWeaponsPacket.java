/*
 * Sends a caster's entity id and its list of weapon stacks from the server to every player within
 * RANGE of a chosen point. On arrival, handle passes it to RequipMagicClient.handleWeapons on the
 * main thread. The codec is built by composition, so encoding and decoding follow one shared field
 * order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.RequipMagicClient;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Server → client: the caster's weapons for requip magic. */
public record RequipWeaponsPacket(int casterId, List<ItemStack> weapons)
                implements CustomPacketPayload {

        private static final double RANGE = 192.0;

        public static final Type<RequipWeaponsPacket> TYPE = new Type<>(
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "requip_weapons"));

        /**
         * composite writes casterId as a VarInt and then the weapons list. On read it calls the
         * canonical constructor with the two decoded values in that order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequipWeaponsPacket> STREAM_CODEC =
                        StreamCodec.composite(
                                        ByteBufCodecs.VAR_INT, RequipWeaponsPacket::casterId,
                                        ItemStack.LIST_STREAM_CODEC, RequipWeaponsPacket::weapons,
                                        RequipWeaponsPacket::new);

        /**
         * Uses the same 192 radius as the requip magic effects, so for a given center both packets
         * reach the same players.
         */
        public static void send(ServerLevel level, Vec3 at, RequipWeaponsPacket packet) {
                PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
        }

        public void handle(IPayloadContext ctx) {
                ctx.enqueueWork(() -> RequipMagicClient.handleWeapons(this));
        }

        @NotNull
        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
