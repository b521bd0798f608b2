/*
 * Groups three payload records. Each one pairs a TYPE id in the trnightmare namespace with a
 * StreamCodec built by StreamCodec.composite. That codec writes the record's fields in the listed
 * order and rebuilds the record through its canonical constructor. The holder class is never
 * instantiated; only its nested records are used.
 */
package com.github.ixrotro.trnightmare.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Nightmare-only common payloads.
 * Other payloads are registered from sibling files ({@link com.github.ixrotro.trnightmare.network.play2client.SyncControlDataPacket}, etc.).
 */
public final class TrNightmarePayloads {

    private TrNightmarePayloads() {}

    /**
     * Carries a single flag, which ByteBufCodecs.BOOL writes as one byte.
     */
    public record SyncNoPhysics(boolean enable) implements CustomPacketPayload {
        public static final Type<SyncNoPhysics> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "sync_no_physics"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncNoPhysics> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, SyncNoPhysics::enable,
                SyncNoPhysics::new
        );

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries one skill id, which is encoded by ResourceLocation's own stream codec.
     */
    public record CreateSkill(ResourceLocation skillId) implements CustomPacketPayload {
        public static final Type<CreateSkill> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "create_skill"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CreateSkill> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, CreateSkill::skillId,
                CreateSkill::new
        );

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record LuciferCopySkill(int targetId, ResourceLocation skill) implements CustomPacketPayload {
        public static final Type<LuciferCopySkill> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "lucifer_copy_skill"));
        /**
         * Fields go on the wire in the listed order: targetId as a fixed four-byte INT rather than
         * a VarInt, then the skill id. Changing the order or the codec breaks decoding against a
         * peer that still uses the old layout.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LuciferCopySkill> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, LuciferCopySkill::targetId,
                ResourceLocation.STREAM_CODEC, LuciferCopySkill::skill,
                LuciferCopySkill::new
        );

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
