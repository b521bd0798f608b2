/*
 * Lets a player end deals from a menu whose rows are deals listed newest first. On the server,
 * open sends the skill id and the raw deal list through an extended-menu buffer, and the client
 * rebuilds the menu from that buffer with the buffer constructor. Both sides sort the same
 * received order by creation time, so a button id names the same deal on each side. The screen
 * uses getDealLabel and getDealDetailLines to render rows, and clickMenuButton ends the chosen
 * deal on the server after a permission check.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import com.mojang.authlib.GameProfile;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;

/**
 * Menu listing deals, newest first, allowing the player to end deals they can opt out of.
 */
@Getter
public class EndDealMenu extends AbstractContainerMenu {

    /**
     * Skill looked up from the registry by the id sent at open time; it can be null if the id does
     * not resolve.
     */
    private final ManasSkill ability;
    /**
     * Immutable and sorted newest first; a button id from the client is taken as an index into
     * this list.
     */
    private final List<DealWorldData.DealEntry> deals;

    /**
     * Client-side constructor: it reads the skill id first and then the deal list, which is the
     * same order writeOpenBuffer writes them.
     */
    public EndDealMenu(int pContainerId, Inventory inventory, FriendlyByteBuf buf) {
        this(pContainerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                readDealsFromBuffer(buf));
    }

    public EndDealMenu(int pContainerId, ManasSkill skill, List<DealWorldData.DealEntry> deals) {
        super(NightmareMenuTypes.END_DEAL_MENU.get(), pContainerId);
        this.ability = skill;
        // A reversed comparison on createdAt puts the newest deal first: times 100, 300 and 200
        // become 300, 200, 100. The sort is stable, so deals with equal times keep their received
        // order on both sides.
        this.deals = deals.stream()
                .sorted(Comparator.comparingLong(DealWorldData.DealEntry::createdAt).reversed())
                .toList();
    }

    /**
     * Wire layout: skill id, a VarInt count, then for each deal its UUID, NBT data, created time,
     * expiry time and status string. readDealsFromBuffer must read the fields in exactly this
     * order.
     */
    public static void writeOpenBuffer(FriendlyByteBuf buf, ResourceLocation skillId, List<DealWorldData.DealEntry> deals) {
        buf.writeResourceLocation(skillId);
        buf.writeVarInt(deals.size());
        for (DealWorldData.DealEntry d : deals) {
            buf.writeUUID(d.dealUuid());
            buf.writeNbt(d.dealData());
            buf.writeLong(d.createdAt());
            buf.writeLong(d.expiresAt());
            buf.writeUtf(d.status());
        }
    }

    /**
     * Reads the count, then that many deal records field by field. With a count of zero it returns
     * an empty list.
     */
    private static List<DealWorldData.DealEntry> readDealsFromBuffer(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<DealWorldData.DealEntry> deals = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            UUID uuid = buf.readUUID();
            CompoundTag data = buf.readNbt();
            long created = buf.readLong();
            long expires = buf.readLong();
            String status = buf.readUtf();
            deals.add(new DealWorldData.DealEntry(uuid, data, created, expires, status));
        }
        return deals;
    }

    /**
     * Returns without opening anything when the skill has no registry name, because the client
     * needs that id to rebuild the menu.
     */
    public static void open(ServerPlayer player, ManasSkillInstance source, List<DealWorldData.DealEntry> activeDeals) {
        ResourceLocation skillId = source.getSkill().getRegistryName();
        if (skillId == null) return;
        // The provider builds the server copy of the menu. The buffer writer sends the same
        // unsorted activeDeals, so each side sorts an identical list.
        MenuRegistry.openExtendedMenu(player,
                new SimpleMenuProvider(
                        (id, inv, p) -> new EndDealMenu(id, SkillAPI.getSkillRegistry().get(skillId), activeDeals),
                        source.getDisplayName()),
                buf -> writeOpenBuffer(buf, skillId, activeDeals));
    }

    @Override
    public boolean stillValid(@NotNull Player pPlayer) {
        // The menu has no slots and no block to be near, so the only condition for staying open is
        // that the player is alive.
        return pPlayer.isAlive();
    }

    @Override
    public boolean clickMenuButton(@NotNull Player pPlayer, int pId) {
        // Ids outside the deal list go to the base behaviour. For three deals, ids 0 to 2 are
        // handled here.
        if (pId < 0 || pId >= deals.size()) return super.clickMenuButton(pPlayer, pId);
        // The client only reports the click as handled. Ending the deal happens on the server
        // alone.
        if (pPlayer.level().isClientSide()) return true;

        if (pPlayer instanceof ServerPlayer sp) {
            DealWorldData.DealEntry entry = deals.get(pId);
            CompoundTag data = entry.dealData();

            // The deal is ended when its data allows this player to opt out, or when the player
            // has permission level 2 or higher. Otherwise a refusal message is sent.
            if (DealManager.canOptOut(data, pPlayer.getUUID()) || sp.hasPermissions(2)) {
                DealManager.endDeal(sp.serverLevel(), entry.dealUuid());
                sp.sendSystemMessage(Component.translatable("trnightmare.command.deal.ended")
                        .withStyle(ChatFormatting.GREEN));
            } else {
                sp.sendSystemMessage(Component.literal("§cYou are not allowed to end this deal.")
                        .withStyle(ChatFormatting.RED));
            }
            // The menu closes whether the deal was ended or refused, so the player never sees a
            // stale list.
            pPlayer.closeContainer();
            return true;
        }
        return super.clickMenuButton(pPlayer, pId);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player pPlayer, int pIndex) {
        // There are no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    /**
     * Builds a human-readable label for a deal entry.
     */
    public String getDealLabel(DealWorldData.DealEntry entry) {
        // A missing "parties" or "title" tag reads as empty, so an entry with neither produces "?
        // ↔ ? — Unnamed Contract".
        CompoundTag data = entry.dealData();
        CompoundTag parties = data.getCompound("parties");
        String title = data.getString("title");
        if (title.isEmpty()) title = "Unnamed Contract";

        String offererName = "?";
        String receiverName = "?";

        // A name is found in three steps: the online player's name, then the server profile cache,
        // then the first 8 characters of the UUID string. Without a running server it goes
        // straight to the UUID prefix. A party with no UUID stays "?".
        if (parties.hasUUID("offerer")) {
            UUID offererId = parties.getUUID("offerer");
            var server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                var offererPlayer = server.getPlayerList().getPlayer(offererId);
                if (offererPlayer != null) {
                    offererName = offererPlayer.getName().getString();
                } else {
                    var profile = server.getProfileCache().get(offererId);
                    offererName = profile.map(GameProfile::getName).orElse(offererId.toString().substring(0, 8));
                }
            } else {
                offererName = offererId.toString().substring(0, 8);
            }
        }

        // Uses the same three-step name lookup for the receiver.
        if (parties.hasUUID("receiver")) {
            UUID receiverId = parties.getUUID("receiver");
            var server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                var receiverPlayer = server.getPlayerList().getPlayer(receiverId);
                if (receiverPlayer != null) {
                    receiverName = receiverPlayer.getName().getString();
                } else {
                    var profile = server.getProfileCache().get(receiverId);
                    receiverName = profile.map(GameProfile::getName).orElse(receiverId.toString().substring(0, 8));
                }
            } else {
                receiverName = receiverId.toString().substring(0, 8);
            }
        }

        return offererName + " ↔ " + receiverName + " — " + title;
    }

    /**
     * Returns detailed lines for a deal entry.
     */
    public List<Component> getDealDetailLines(DealWorldData.DealEntry entry) {
        // Lines are added in a fixed order: bold title if present, offers, receives, coloured
        // status, then the fine-print description.
        List<Component> lines = new ArrayList<>();
        CompoundTag data = entry.dealData();

        String title = data.getString("title");
        if (!title.isEmpty()) {
            lines.add(Component.literal("§6§l" + title));
        }

        // Offer components
        if (data.contains("offer_components")) {
            // Type 10 is the NBT compound id. The line joins each component's "type" string, so
            // the types a and b give "Offers: a, b".
            ListTag offerTags = data.getList("offer_components", 10);
            if (!offerTags.isEmpty()) {
                StringBuilder sb = new StringBuilder("§eOffers: §f");
                for (int i = 0; i < offerTags.size(); i++) {
                    if (i > 0) sb.append(", ");
                    CompoundTag ct = offerTags.getCompound(i);
                    sb.append(ct.getString("type"));
                }
                lines.add(Component.literal(sb.toString()));
            }
        }

        // Receive components
        if (data.contains("receive_components")) {
            ListTag receiveTags = data.getList("receive_components", 10);
            if (!receiveTags.isEmpty()) {
                StringBuilder sb = new StringBuilder("§eReceives: §f");
                for (int i = 0; i < receiveTags.size(); i++) {
                    if (i > 0) sb.append(", ");
                    CompoundTag ct = receiveTags.getCompound(i);
                    sb.append(ct.getString("type"));
                }
                lines.add(Component.literal(sb.toString()));
            }
        }

        // Status
        String status = entry.status();
        // Each known status gets its own colour code, and any other status string is shown in
        // white.
        String statusColor = switch (status) {
            case "active" -> "§a";
            case "completed" -> "§2";
            case "broken" -> "§4";
            case "expired" -> "§7";
            case "cancelled" -> "§e";
            default -> "§f";
        };
        lines.add(Component.literal("§eStatus: " + statusColor + status));

        // Fine print summary
        CompoundTag fp = data.getCompound("fine_print");
        // The fine-print line is added only when a "description" key exists. A missing
        // "fine_print" tag reads as empty and adds nothing.
        if (fp.contains("description")) {
            String desc = fp.getString("description");
            lines.add(Component.literal("§7" + desc));
        }

        return lines;
    }
}
