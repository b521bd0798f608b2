/*
 * Gives the client one full covenant snapshot, which the handler opens as a NemesisCovenantScreen.
 * MemberView and SkillView hold the per-member and per-skill rows. write serializes five scalars
 * first, then a count-prefixed member list in which each member carries its own count-prefixed
 * list of bestowed skill strings, then a count-prefixed skill list. read mirrors that order,
 * clamps each count before allocating, and wraps every list in List.copyOf.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.NemesisCovenantScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record NemesisCovenantSnapshotPacket(
        int view,
        int cap,
        int maxBestow,
        double magicule,
        boolean summonAll,
        List<MemberView> members,
        List<SkillView> skills
) implements CustomPacketPayload {

    /**
     * These are the values of view. The codec passes view through unchanged as a var-int, so
     * choosing between bestow and summon is left to the screen.
     */
    public static final int VIEW_BESTOW = 0;
    public static final int VIEW_SUMMON = 1;

    public record MemberView(
            UUID id,
            String name,
            boolean player,
            boolean temporary,
            String dimension,
            boolean present,
            List<String> bestowed
    ) {}

    public record SkillView(String id, double cost) {}

    public static final Type<NemesisCovenantSnapshotPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nemesis_covenant_snapshot")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, NemesisCovenantSnapshotPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> write(buf, p),
            buf -> read(buf)
    );

    private static void write(RegistryFriendlyByteBuf buf, NemesisCovenantSnapshotPacket p) {
        buf.writeVarInt(p.view);
        buf.writeVarInt(p.cap);
        buf.writeVarInt(p.maxBestow);
        buf.writeDouble(p.magicule);
        buf.writeBoolean(p.summonAll);
        buf.writeVarInt(p.members.size());
        for (MemberView m : p.members) {
            buf.writeUUID(m.id());
            // The length limits on writeUtf (128 for names, 256 for dimensions and skill ids)
            // match the readUtf limits in read. A string longer than its limit makes writeUtf
            // throw instead of truncating.
            buf.writeUtf(m.name(), 128);
            buf.writeBoolean(m.player());
            buf.writeBoolean(m.temporary());
            buf.writeUtf(m.dimension(), 256);
            buf.writeBoolean(m.present());
            buf.writeVarInt(m.bestowed().size());
            for (String skill : m.bestowed()) buf.writeUtf(skill, 256);
        }
        buf.writeVarInt(p.skills.size());
        for (SkillView s : p.skills) {
            buf.writeUtf(s.id(), 256);
            buf.writeDouble(s.cost());
        }
    }

    private static NemesisCovenantSnapshotPacket read(RegistryFriendlyByteBuf buf) {
        int view = buf.readVarInt();
        int cap = buf.readVarInt();
        int maxBestow = buf.readVarInt();
        double magicule = buf.readDouble();
        boolean summonAll = buf.readBoolean();
        // The member count is clamped to 256 before it sizes the ArrayList and the loop. For
        // example, a transmitted count of 1000 gives a capacity of 256 and 256 iterations.
        int memberCount = Math.min(buf.readVarInt(), 256);
        List<MemberView> members = new ArrayList<>(memberCount);
        for (int i = 0; i < memberCount; i++) {
            UUID id = buf.readUUID();
            String name = buf.readUtf(128);
            boolean player = buf.readBoolean();
            boolean temporary = buf.readBoolean();
            String dimension = buf.readUtf(256);
            boolean present = buf.readBoolean();
            // The bestowed count per member is clamped to 64 in the same way.
            int bestowedCount = Math.min(buf.readVarInt(), 64);
            List<String> bestowed = new ArrayList<>(bestowedCount);
            for (int j = 0; j < bestowedCount; j++) bestowed.add(buf.readUtf(256));
            // List.copyOf gives each member an unmodifiable bestowed list, so the screen cannot
            // change what was decoded.
            members.add(new MemberView(id, name, player, temporary, dimension, present, List.copyOf(bestowed)));
        }
        // The skill count is clamped to 2048 before allocation.
        int skillCount = Math.min(buf.readVarInt(), 2048);
        List<SkillView> skills = new ArrayList<>(skillCount);
        for (int i = 0; i < skillCount; i++) {
            skills.add(new SkillView(buf.readUtf(256), buf.readDouble()));
        }
        return new NemesisCovenantSnapshotPacket(view, cap, maxBestow, magicule, summonAll, List.copyOf(members), List.copyOf(skills));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // The screen opens on the client thread with the whole snapshot.
        ctx.enqueueWork(() -> NemesisCovenantScreen.open(this));
    }
}
