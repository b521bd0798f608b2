/*
 * Menu with two modes that carries a list of faiths and their members, sent from the server by
 * FaithMenuHelper. In directory mode it only shows the faiths. In management mode it holds the
 * leader's single faith, and a button click promotes the member at that index to priest. Faiths
 * are serialized with writeFaith and read back with readFaith in a matching field order, then
 * sorted by name, ignoring case, on both sides.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.world.FaithWorldData;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class FaithMenu extends AbstractContainerMenu {

    public static final int MODE_DIRECTORY = 0;
    public static final int MODE_MANAGEMENT = 1;

    private final int mode;
    private final List<FaithEntry> faiths;

    public FaithMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads the mode VarInt first and then the faith list, in the same order writeOpenBuffer
        // writes them.
        this(containerId, buffer.readVarInt(), buffer.readList(FaithMenu::readFaith));
    }

    public FaithMenu(int containerId, int mode, List<FaithEntry> faiths) {
        super(NightmareMenuTypes.FAITH.get(), containerId);
        this.mode = mode;
        this.faiths = faiths.stream()
                .sorted(Comparator.comparing(FaithEntry::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public static void writeOpenBuffer(FriendlyByteBuf buffer, int mode, List<FaithEntry> faiths) {
        buffer.writeVarInt(mode);
        buffer.writeCollection(faiths, FaithMenu::writeFaith);
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int memberIndex) {
        // Promotion only applies in management mode with exactly one faith. Every other click is
        // refused.
        if (mode != MODE_MANAGEMENT || faiths.size() != 1) {
            return false;
        }

        // The button id is used directly as an index into the members of the single faith.
        List<MemberEntry> members = faiths.getFirst().members();
        if (memberIndex < 0 || memberIndex >= members.size()) {
            return false;
        }

        MemberEntry member = members.get(memberIndex);
        if (!(player instanceof ServerPlayer serverPlayer)) {
            // On the client the result only says whether the row is a Worshiper. The server runs
            // the real checks below.
            return "Worshiper".equals(member.rank());
        }

        FaithWorldData data = FaithWorldData.get(serverPlayer.serverLevel());
        // Checks the priest cap before trying to promote, so a full faith gets its own message. A
        // failed promoteToPriest returns false without a message.
        if (!data.canPromotePriest(faiths.getFirst().name())) {
            serverPlayer.sendSystemMessage(Component.literal("That faith has reached its maximum amount of priests."));
            return false;
        }
        if (!data.promoteToPriest(serverPlayer.getUUID(), faiths.getFirst().name(), member.uuid())) {
            return false;
        }

        serverPlayer.sendSystemMessage(Component.translatable("trnightmare.faith.management.promoted", member.name()));
        ServerPlayer promoted = serverPlayer.getServer().getPlayerList().getPlayer(member.uuid());
        // A promoted player who is offline gets no bonus sync or message here.
        if (promoted != null) {
            FaithHelper.syncRankSpiritronBonus(promoted);
            promoted.sendSystemMessage(Component.translatable("trnightmare.faith.management.became_priest", faiths.getFirst().name()));
        }
        serverPlayer.closeContainer();
        return true;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public int getMode() {
        return mode;
    }

    public List<FaithEntry> getFaiths() {
        return faiths;
    }

    private static void writeFaith(FriendlyByteBuf buffer, FaithEntry faith) {
        buffer.writeUtf(faith.name());
        buffer.writeUtf(faith.faithType());
        buffer.writeUtf(faith.followerName());
        buffer.writeUUID(faith.leader());
        buffer.writeUtf(faith.leaderName());
        // Each member is written as UUID, name, rank, and readFaith reads them back in that order.
        buffer.writeCollection(faith.members(), (memberBuffer, member) -> {
            memberBuffer.writeUUID(member.uuid());
            memberBuffer.writeUtf(member.name());
            memberBuffer.writeUtf(member.rank());
        });
    }

    /**
     * Reads name, faith type, follower name, leader UUID, leader name and members, in the order
     * writeFaith writes them.
     */
    private static FaithEntry readFaith(FriendlyByteBuf buffer) {
        return new FaithEntry(
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUUID(),
                buffer.readUtf(),
                buffer.readList(memberBuffer -> new MemberEntry(
                        memberBuffer.readUUID(),
                        memberBuffer.readUtf(),
                        memberBuffer.readUtf()
                ))
        );
    }

    public record FaithEntry(String name, String faithType, String followerName, UUID leader, String leaderName, List<MemberEntry> members) {
    }

    public record MemberEntry(UUID uuid, String name, String rank) {
    }
}
