/*
 * Sends the client the host state in one packet: screen id, biomass and cap, a bit set of flags,
 * the selected and main values, the symbiosis cooldown, and a list of member rows.
 * HostClient.state receives it on the main thread. The has method tests flags against the
 * power-of-two constants, so several states can be set at once. The member list is written with a
 * size prefix, and the reader trusts that size only after clamping it.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.host.HostClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Host UI/body state, server-to-client. The member count is capped at 64 when read. */
public record HostStatePacket(int screen,
                              double biomass,
                              double cap,
                              int flags,
                              int selected,
                              int main,
                              int symbiosisCooldown,
                              List<Member> members) implements CustomPacketPayload {

    /**
     * Each constant is its own bit, so states combine with OR. For example, SYNCED | VIEWING |
     * MASTERED gives 1 + 4 + 64 = 69, and has(VIEWING) then computes 69 & 4 = 4, which is
     * non-zero.
     */
    public static final int SYNCED = 1;
    public static final int CONVERTING = 2;
    public static final int VIEWING = 4;
    public static final int SIPHONING = 8;
    public static final int INVIGORATING = 16;
    public static final int SYMBIOSIS = 32;
    public static final int MASTERED = 64;
    public static final int KNOWS_CONVERSION = 128;
    public static final int KNOWS_SYMBIOSIS = 256;

    /**
     * With a mask of several bits this returns true if any one of them is set, not all of them.
     */
    public boolean has(int flag) { return (flags & flag) != 0; }

    public static final Type<HostStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "host_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HostStatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeVarInt(pkt.screen);
                buf.writeDouble(pkt.biomass);
                buf.writeDouble(pkt.cap);
                buf.writeVarInt(pkt.flags);
                buf.writeVarInt(pkt.selected);
                // main alone is a fixed four-byte int among the varints, and the decoder mirrors
                // it with readInt.
                buf.writeInt(pkt.main);
                buf.writeVarInt(pkt.symbiosisCooldown);
                // The count goes first so the reader knows how many rows follow. Each row is a
                // UUID, a name string, the online flag, two floats and two doubles.
                buf.writeVarInt(pkt.members.size());
                for (Member m : pkt.members) {
                    UUIDUtil.STREAM_CODEC.encode(buf, m.id);
                    buf.writeUtf(m.name);
                    buf.writeBoolean(m.online);
                    buf.writeFloat(m.health);
                    buf.writeFloat(m.maxHealth);
                    buf.writeDouble(m.magicule);
                    buf.writeDouble(m.maxMagicule);
                }
            },
            buf -> {
                int screen = buf.readVarInt();
                double biomass = buf.readDouble();
                double cap = buf.readDouble();
                int flags = buf.readVarInt();
                int selected = buf.readVarInt();
                int main = buf.readInt();
                int cooldown = buf.readVarInt();
                // The count is clamped to 0 to 64 before the list is allocated, so a negative or
                // huge value cannot size it. If more than 64 rows were written, only the first 64
                // are decoded and the bytes after them are left unread.
                int count = Math.max(0, Math.min(64, buf.readVarInt()));
                List<Member> members = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Java evaluates constructor arguments left to right, and that keeps each
                    // field read in the same order as the writes above.
                    members.add(new Member(UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(),
                            buf.readBoolean(), buf.readFloat(), buf.readFloat(),
                            buf.readDouble(), buf.readDouble()));
                }
                return new HostStatePacket(screen, biomass, cap, flags, selected, main, cooldown, members);
            }
    );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> HostClient.state(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One member row. The health values are floats and the magicule values are doubles, matching
     * the widths the codec writes.
     */
    public record Member(UUID id, String name, boolean online, float health, float maxHealth,
                         double magicule, double maxMagicule) {}
}
