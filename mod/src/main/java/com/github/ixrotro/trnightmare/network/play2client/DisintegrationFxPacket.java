package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.DisintegrationClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * One disintegration visual, multiplexed by {@link #kind}.
 *
 * <ul>
 *   <li>{@link #CAST} / {@link #CAST_END} — the charge on the casting entity
 *       (held ticks / cast ticks / mode, or whether it fired).</li>
 *   <li>{@link #DISSOLVE} — a victim dissolves; carries its size, the caster and its position.</li>
 *   <li>{@link #PILLAR} — a pillar with packed variant and power plus three caster ids.</li>
 * </ul>
 */
public record DisintegrationFxPacket(int kind, int entityId,
                                     int a, int b, int c, int d, Vec3 pos)
        implements CustomPacketPayload {

    /**
     * Kind ids are sent as var-ints, and the meaning of a..d depends on the kind.
     */
    public static final int CAST = 0;
    public static final int CAST_END = 1;
    public static final int DISSOLVE = 2;
    public static final int PILLAR = 3;

    public static final Type<DisintegrationFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "disintegration_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisintegrationFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.entityId);
                // a..d are var-ints, so a negative value costs five bytes on the wire.
                buf.writeVarInt(p.a);
                buf.writeVarInt(p.b);
                buf.writeVarInt(p.c);
                buf.writeVarInt(p.d);
                buf.writeDouble(p.pos.x);
                buf.writeDouble(p.pos.y);
                buf.writeDouble(p.pos.z);
            },
            buf -> new DisintegrationFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())));

    public static void cast(LivingEntity caster, int heldTicks, int castTicks, int mode) {
        // Only the server broadcasts. Client-side calls do nothing.
        if (caster.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new DisintegrationFxPacket(CAST, caster.getId(), heldTicks, castTicks, mode, 0, Vec3.ZERO));
    }

    public static void castEnd(LivingEntity caster, boolean fired) {
        if (caster.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new DisintegrationFxPacket(CAST_END, caster.getId(), fired ? 1 : 0, 0, 0, 0, Vec3.ZERO));
    }

    public static void dissolve(LivingEntity victim, int casterId) {
        if (victim.level().isClientSide()) return;
        // Height and width are sent in hundredths, rounded. For example, a height of 1.8 is sent
        // as 180.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim,
                new DisintegrationFxPacket(DISSOLVE, victim.getId(),
                        Math.round(victim.getBbHeight() * 100), Math.round(victim.getBbWidth() * 100),
                        casterId, 0, victim.position()));
    }

    /** Builds a pillar packet; variant and power (in hundredths) are packed into {@code a}. */
    public static DisintegrationFxPacket pillar(int pillarId, int variant, int[] casters, float power) {
        // Variant uses the low 4 bits (0..15), and any higher bits are dropped. Negative power
        // becomes 0. For example, power 1.5 and variant 3 pack to (150 << 4) | 3 = 2403.
        int packed = (Math.max(0, Math.round(power * 100)) << 4) | (variant & 0xF);
        // casters needs at least three entries. A shorter array throws
        // ArrayIndexOutOfBoundsException.
        return new DisintegrationFxPacket(PILLAR, pillarId, packed,
                casters[0], casters[1], casters[2], Vec3.ZERO);
    }

    /** Decodes a {@link #PILLAR} packet's variant + power from its {@code a} field. */
    public static int pillarVariant(int packed) {
        // This is the inverse of the low nibble in pillar: 2403 & 0xF = 3.
        return packed & 0xF;
    }

    public static float pillarPower(int packed) {
        // The unsigned shift undoes the packing: 2403 >>> 4 = 150, giving 1.5.
        return (packed >>> 4) / 100.0f;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> DisintegrationClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
