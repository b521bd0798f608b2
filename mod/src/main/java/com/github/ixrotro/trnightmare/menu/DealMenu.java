/*
 * Opens a deal-creation screen that has no slots and only carries data: the player's current deal
 * draft tag, every skill id in the skill registry, and the ids of the skills the player has. On
 * the server, open builds these once and hands the same values both to the menu it creates and to
 * writeOpenBuffer. The client's buffer constructor reads them back in the same order. Button
 * clicks and shift-clicks do nothing.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.deal.DealCreationHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class DealMenu extends AbstractContainerMenu {
    private final CompoundTag draft;
    private final List<String> allSkillIds;
    private final List<String> ownedSkillIds;

    public DealMenu(int syncId, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads in exactly the order writeOpenBuffer writes: draft tag, then all ids, then owned
        // ids. A missing tag falls back to an empty draft, so the menu always holds a draft.
        this(syncId,
            Objects.requireNonNullElse(buffer.readNbt(), DealCreationHelper.createEmptyDraft()),
            buffer.readList(buf -> buf.readUtf()),
            buffer.readList(buf -> buf.readUtf()));
    }

    public DealMenu(int syncId, CompoundTag draft, List<String> allSkillIds, List<String> ownedSkillIds) {
        super(NightmareMenuTypes.DEAL_MENU.get(), syncId);
        // Copies the draft, and getDraft copies again, so changes to the caller's tag and to a
        // returned tag never reach the tag this menu holds.
        this.draft = draft.copy();
        this.allSkillIds = List.copyOf(allSkillIds);
        this.ownedSkillIds = List.copyOf(ownedSkillIds);
    }

    /**
     * The field order here must match the buffer constructor; swapping the two lists would swap
     * "all" and "owned" on the client.
     */
    public static void writeOpenBuffer(FriendlyByteBuf buffer, CompoundTag draft,
                                       List<String> allSkillIds, List<String> ownedSkillIds) {
        buffer.writeNbt(draft);
        buffer.writeCollection(allSkillIds, FriendlyByteBuf::writeUtf);
        buffer.writeCollection(ownedSkillIds, FriendlyByteBuf::writeUtf);
    }

    /**
     * Both id lists are gathered in the same pass, and the lambda and the buffer writer capture
     * the same objects, so server and client start from equal data.
     */
    public static void open(ServerPlayer player, ManasSkillInstance ignoredInstance) {
        CompoundTag draft = DealCreationHelper.getDraftCopy(player);
        List<String> allSkillIds = collectSkillIds(player, false);
        List<String> ownedSkillIds = collectSkillIds(player, true);

        MenuRegistry.openExtendedMenu(player,
            new SimpleMenuProvider((syncId, inventory, ignored) -> new DealMenu(syncId, draft, allSkillIds, ownedSkillIds),
                Component.literal("Deal Creation")),
            buffer -> writeOpenBuffer(buffer, draft, allSkillIds, ownedSkillIds));
    }

    /**
     * Walks the whole skill registry and skips entries with no location. With ownedOnly true it
     * also skips skills SkillUtils.hasSkill does not report for the player. Sorting is plain
     * string order on the full id, so the namespace decides first: "a:zeta" comes before
     * "b:alpha".
     */
    private static List<String> collectSkillIds(ServerPlayer player, boolean ownedOnly) {
        List<String> skillIds = new ArrayList<>();
        for (var entry : SkillAPI.getSkillRegistry().entrySet()) {
            ResourceLocation id = entry.getKey().location();
            if (id == null) {
                continue;
            }
            if (ownedOnly && !SkillUtils.hasSkill(player, entry.getValue())) {
                continue;
            }
            skillIds.add(id.toString());
        }
        skillIds.sort(Comparator.naturalOrder());
        return skillIds;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // The menu has no slots, so a shift-click never moves an item.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open as long as the player is alive; distance and position are not
        // checked.
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button ids are ignored on both client and server.
        return false;
    }

    public CompoundTag getDraft() {
        return draft.copy();
    }

    public List<String> getAllSkillIds() {
        return allSkillIds;
    }

    public List<String> getOwnedSkillIds() {
        return ownedSkillIds;
    }
}
