/*
 * Holds the mod's custom network payload records, each with a Type id in the trnightmare namespace
 * and a StreamCodec that fixes its wire layout. Snapshot records carry state for the family
 * relationship menu and the stomach menu. Action records carry an integer action code and a UUID
 * back for those menus. The remaining payloads carry a skill or entity choice, or a no-physics
 * flag. FamilyMember and StomachEntryView are not payloads themselves and travel only inside the
 * snapshot lists. Every codec reads fields back by position, so its write order and read order
 * must stay in step.
 */
package com.github.ixrotro.trnightmare.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class TrNightmarePayloads {

    private TrNightmarePayloads() {}

    public record SyncNoPhysics(boolean enable) implements CustomPacketPayload {
        public static final Type<SyncNoPhysics> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "sync_no_physics"));
        /**
         * A single-field composite writes the boolean as one byte and rebuilds the record through
         * its canonical constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncNoPhysics> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, SyncNoPhysics::enable, SyncNoPhysics::new);

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client request to create the skill with the given id. */
    public record CreateSkill(ResourceLocation skillId) implements CustomPacketPayload {
        public static final Type<CreateSkill> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "create_skill"));
        /**
         * The skill id goes over the wire through ResourceLocation's own stream codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CreateSkill> STREAM_CODEC =
                StreamCodec.composite(ResourceLocation.STREAM_CODEC, CreateSkill::skillId, CreateSkill::new);

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client request to copy a chosen skill from the target entity. */
    public record LuciferCopySkill(int targetId, ResourceLocation skill) implements CustomPacketPayload {
        public static final Type<LuciferCopySkill> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "lucifer_copy_skill"));
        /**
         * targetId is written as a fixed four-byte int rather than a varint, followed by the skill
         * id. The constructor receives them back in that same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LuciferCopySkill> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.INT, LuciferCopySkill::targetId,
                        ResourceLocation.STREAM_CODEC, LuciferCopySkill::skill, LuciferCopySkill::new);

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Opens the Arroganz command menu for the given entity and skill. */
    public record OpenArroganzMenu(int entityId, ResourceLocation skillId) implements CustomPacketPayload {
        public static final Type<OpenArroganzMenu> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "open_arroganz_menu"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenArroganzMenu> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.INT, OpenArroganzMenu::entityId,
                        ResourceLocation.STREAM_CODEC, OpenArroganzMenu::skillId, OpenArroganzMenu::new);

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ----- Family relationship menu -----

    /** Wire view of one family member for the relationship menu. */
    public record FamilyMember(UUID uuid, String name, boolean online, boolean owner, boolean requesting,
                               double magicule, double maxMagicule,
                               double storedSentient, double storedCarnation) {
        /**
         * In this hand-written codec, the nine writes must match the constructor arguments in the
         * reader, because the reads run left to right. For example, swapping the online and owner
         * writes would silently swap those two flags on the receiving side.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FamilyMember> STREAM_CODEC =
                StreamCodec.of((buf, m) -> {
                    buf.writeUUID(m.uuid);
                    // writeUtf cannot encode a null name, so the sender must supply a string.
                    buf.writeUtf(m.name);
                    buf.writeBoolean(m.online);
                    buf.writeBoolean(m.owner);
                    buf.writeBoolean(m.requesting);
                    buf.writeDouble(m.magicule);
                    buf.writeDouble(m.maxMagicule);
                    buf.writeDouble(m.storedSentient);
                    buf.writeDouble(m.storedCarnation);
                }, buf -> new FamilyMember(buf.readUUID(), buf.readUtf(), buf.readBoolean(), buf.readBoolean(),
                        buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    /** Populate/refresh of the relationship menu: open flag, family name, member list. */
    public record FamilySnapshot(boolean open, String familyName, List<FamilyMember> members)
            implements CustomPacketPayload {
        public static final Type<FamilySnapshot> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "family_snapshot"));
        /**
         * The member list is encoded as a varint count followed by each member through
         * FamilyMember's codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FamilySnapshot> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, FamilySnapshot::open,
                        ByteBufCodecs.STRING_UTF8, FamilySnapshot::familyName,
                        FamilyMember.STREAM_CODEC.apply(ByteBufCodecs.list()), FamilySnapshot::members,
                        FamilySnapshot::new);

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client->server relationship-menu action. */
    public record FamilyAction(int action, UUID target) implements CustomPacketPayload {
        /**
         * These codes travel in the varint action field. The codec does not reject other values;
         * they decode as they were sent.
         */
        public static final int REFRESH = 0;
        public static final int PROVIDE = 1;
        public static final int REQUEST = 2;

        public static final Type<FamilyAction> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "family_action"));
        /**
         * The target is written for every action, including REFRESH, so a non-null UUID must
         * always be supplied.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FamilyAction> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, FamilyAction::action,
                        UUIDUtil.STREAM_CODEC, FamilyAction::target, FamilyAction::new);

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ----- Witch's Stomach GUI -----

    /** Wire view of one stomach resident. */
    public record StomachEntryView(UUID id, String ownerName, String eaterName, boolean memory,
                                   boolean hoarded, boolean mine, boolean accessible) {
        /**
         * As with FamilyMember, the write order here must mirror the reader's constructor argument
         * order, or the strings and flags shift between fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StomachEntryView> STREAM_CODEC =
                StreamCodec.of((buf, e) -> {
                    buf.writeUUID(e.id);
                    buf.writeUtf(e.ownerName);
                    buf.writeUtf(e.eaterName);
                    buf.writeBoolean(e.memory);
                    buf.writeBoolean(e.hoarded);
                    buf.writeBoolean(e.mine);
                    buf.writeBoolean(e.accessible);
                }, buf -> new StomachEntryView(buf.readUUID(), buf.readUtf(), buf.readUtf(),
                        buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
    }

    /** Populate/refresh of the stomach menu: capacity, banquet state, and resident list. */
    public record StomachSnapshot(boolean open, int used, int capacity, int hoarded, int hoardLimit,
                                  int banquetSeconds, List<StomachEntryView> entries)
            implements CustomPacketPayload {
        public static final Type<StomachSnapshot> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "stomach_snapshot"));
        /**
         * The counters are varints, so a small value such as a capacity of 9 takes one byte, while
         * a negative value takes five. The entry list is written last, and the reader builds the
         * same list codec to decode it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StomachSnapshot> STREAM_CODEC =
                StreamCodec.of((buf, s) -> {
                    buf.writeBoolean(s.open);
                    buf.writeVarInt(s.used);
                    buf.writeVarInt(s.capacity);
                    buf.writeVarInt(s.hoarded);
                    buf.writeVarInt(s.hoardLimit);
                    buf.writeVarInt(s.banquetSeconds);
                    // The list codec writes a varint count and then each entry through
                    // StomachEntryView's codec.
                    StomachEntryView.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, s.entries);
                }, buf -> new StomachSnapshot(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        StomachEntryView.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf)));

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client->server stomach action. */
    public record StomachAction(int action, UUID entry) implements CustomPacketPayload {
        /**
         * Codes 0 to 4 share the varint action field. The entry UUID is sent with every code, so a
         * non-null UUID is needed even when an action names no entry.
         */
        public static final int REFRESH = 0;
        public static final int RETURN = 1;
        public static final int PURGE = 2;
        public static final int BANQUET = 3;
        public static final int HOARD = 4;

        public static final Type<StomachAction> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "stomach_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StomachAction> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, StomachAction::action,
                        UUIDUtil.STREAM_CODEC, StomachAction::entry, StomachAction::new);

        @Override
        public @NotNull Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
