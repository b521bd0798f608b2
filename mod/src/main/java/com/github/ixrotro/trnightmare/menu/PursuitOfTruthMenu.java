/*
 * Holds a list of entity profiles built on the server and carries them to the client, where the
 * client constructor rebuilds them from the packet buffer. The buffer carries no field names, so
 * writeProfile and readProfile must keep the same field order. Each string list gets a length
 * prefix from writeStrings and is read back by readStrings. The menu adds no slots, so
 * shift-clicking moves nothing, and it stays open while the player is alive.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class PursuitOfTruthMenu extends AbstractContainerMenu {
    /**
     * Distinct ids 1 through 10 for the kinds of detail that can be revealed; they are not part of
     * the serialized profile.
     */
    public static final int REVEAL_NAME = 1;
    public static final int REVEAL_MP_AP = 2;
    public static final int REVEAL_RACE = 3;
    public static final int REVEAL_FAITH = 4;
    public static final int REVEAL_ULTIMATES = 5;
    public static final int REVEAL_UNIQUES = 6;
    public static final int REVEAL_EXTRAS_INTRINSICS = 7;
    public static final int REVEAL_COMMONS_RESISTANCES = 8;
    public static final int REVEAL_MAGICS = 9;
    public static final int REVEAL_BATTLEWILLS = 10;

    private final List<EntityProfile> profiles;

    /**
     * Component order matches the argument order readProfile passes to the constructor.
     */
    public record EntityProfile(UUID uuid, String name, boolean isPlayer, int level, String race,
                                 String faithName, String faithRole, long maxMp, long maxAp,
                                 List<String> ultimates, List<String> uniques, List<String> extras,
                                 List<String> intrinsics, List<String> commons, List<String> resistances,
                                 List<String> magics, List<String> battlewills) {}

    // Client constructor — called when the packet arrives on client
    public PursuitOfTruthMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        // readList reads a VarInt count and then calls readProfile that many times, so the sender
        // must write the list with a matching count followed by writeProfile entries.
        this(containerId, buf.readList(b -> readProfile(b)));
    }

    // Server constructor
    public PursuitOfTruthMenu(int containerId, List<EntityProfile> profiles) {
        super(NightmareMenuTypes.PURSUIT_OF_TRUTH_MENU.get(), containerId);
        this.profiles = profiles;
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity depends only on the player being alive, not on distance to any block.
        return player.isAlive();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY ends the shift-click transfer without moving anything.
        return ItemStack.EMPTY;
    }

    public List<EntityProfile> getProfiles() {
        return profiles;
    }

    /**
     * Level goes as a VarInt, so levels below 128 take one byte, while MP and AP always take eight
     * bytes each.
     */
    public static void writeProfile(FriendlyByteBuf buf, EntityProfile p) {
        buf.writeUUID(p.uuid());
        buf.writeUtf(p.name());
        buf.writeBoolean(p.isPlayer());
        buf.writeVarInt(p.level());
        buf.writeUtf(p.race());
        buf.writeUtf(p.faithName());
        buf.writeUtf(p.faithRole());
        buf.writeLong(p.maxMp());
        buf.writeLong(p.maxAp());
        writeStrings(buf, p.ultimates());
        writeStrings(buf, p.uniques());
        writeStrings(buf, p.extras());
        writeStrings(buf, p.intrinsics());
        writeStrings(buf, p.commons());
        writeStrings(buf, p.resistances());
        writeStrings(buf, p.magics());
        writeStrings(buf, p.battlewills());
    }

    public static EntityProfile readProfile(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so these reads consume the buffer in exactly the
        // order writeProfile wrote it.
        return new EntityProfile(
                buf.readUUID(), buf.readUtf(), buf.readBoolean(), buf.readVarInt(),
                buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readLong(), buf.readLong(),
                readStrings(buf), readStrings(buf), readStrings(buf), readStrings(buf),
                readStrings(buf), readStrings(buf), readStrings(buf), readStrings(buf)
        );
    }

    private static void writeStrings(FriendlyByteBuf buf, List<String> list) {
        // Writes a VarInt size and then each string, so an empty list costs just a zero count.
        buf.writeCollection(list, FriendlyByteBuf::writeUtf);
    }

    private static List<String> readStrings(FriendlyByteBuf buf) {
        return buf.readList(FriendlyByteBuf::readUtf);
    }
}
