/*
 * Carries one spellcraft visual: a kind code, the caster id, two points, a float value, a
 * duration, an NBT look tag and a seed. No helper here builds the seed or the points. send only
 * picks recipients within 128 blocks of a given point, so the caller supplies every field.
 * Received payloads are queued onto the client main thread and passed whole to SpellcraftClient.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.SpellcraftClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record SpellcraftFxPayload(int kind, int casterId, Vec3 a, Vec3 b, float value, int duration,
                                  CompoundTag look, long seed) implements CustomPacketPayload {

    /**
     * Codes for kind, 0 through 14. Neither the codec nor send checks them.
     */
    public static final int CHARGE = 0;
    public static final int BEAM = 1;
    public static final int BURST = 2;
    public static final int CONE = 3;
    public static final int PILLAR = 4;
    public static final int WARN = 5;
    public static final int STARFALL = 6;
    public static final int DASH = 7;
    public static final int IMBUE = 8;
    public static final int ORBIT = 9;
    public static final int COUNTER = 10;
    public static final int DECOY = 11;
    public static final int AURA = 12;
    public static final int CLOAK = 13;
    public static final int BARRIER = 14;

    private static final double RANGE = 128.0;

    public static final CustomPacketPayload.Type<SpellcraftFxPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "spellcraft_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellcraftFxPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVec3(p.a);
                buf.writeVec3(p.b);
                buf.writeFloat(p.value);
                buf.writeVarInt(p.duration);
                // The look tag is written as full NBT, so its size adds directly to each payload
                // of this effect.
                buf.writeNbt(p.look);
                buf.writeLong(p.seed);
            }, buf -> {
                int kind = buf.readVarInt();
                int casterId = buf.readVarInt();
                Vec3 a = buf.readVec3();
                Vec3 b = buf.readVec3();
                float value = buf.readFloat();
                int duration = buf.readVarInt();
                CompoundTag look = buf.readNbt();
                long seed = buf.readLong();
                // readNbt can yield null. Null is replaced by an empty tag, so the client handler
                // always receives a CompoundTag.
                return new SpellcraftFxPayload(kind, casterId, a, b, value, duration,
                        look == null ? new CompoundTag() : look, seed);
            });

    /**
     * Recipients are all players within RANGE of at, which need not match a or b.
     */
    public static void send(ServerLevel level, Vec3 at, SpellcraftFxPayload payload) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, payload);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> SpellcraftClient.handle(SpellcraftFxPayload.this));
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
