package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Tenebrosum's soul mimicry: picks one of the ultimate skills held by the holder's subordinates as the
 * skill to mimic. The choice is kept in the Tenebrosum instance's tag.
 */
public class TenebrosumMimicryMenu extends AbstractContainerMenu {
    /** Key in the skill instance tag; the target is stored as its id string. */
    public static final String TAG_MIMICRY_TARGET = "tenebrosum_mimicry_target";
    private final ManasSkill ability;
    private final int mode;
    private final List<ManasSkill> targets;

    /** Reads the ability id, the mode and the target ids, in the order the skill writes them. */
    public TenebrosumMimicryMenu(int windowId, Inventory inventory, FriendlyByteBuf buffer) {
        this(windowId, SkillAPI.getSkillRegistry().get(buffer.readResourceLocation()), buffer.readInt(),
                buffer.readList(FriendlyByteBuf::readResourceLocation));
    }

    public TenebrosumMimicryMenu(int windowId, ManasSkill ability, int mode, List<ResourceLocation> targetIds) {
        super(NightmareMenuTypes.SOUL_MIMICRY.get(), windowId);
        this.ability = ability;
        this.mode = mode;
        // Sorted by path so a button id names the same skill on client and server.
        this.targets = targetIds.stream().distinct().sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(SkillAPI.getSkillRegistry()::get).filter(Objects::nonNull).toList();
    }

    public ManasSkill getAbility() {
        return ability;
    }

    public int getMode() {
        return mode;
    }

    public List<ManasSkill> getTargets() {
        return targets;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= targets.size()) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return true;
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(serverPlayer).getSkill(ability);
        ResourceLocation selectedId = SkillAPI.getSkillRegistry().getId(targets.get(id));
        if (optional.isEmpty() || selectedId == null) return false;
        optional.get().getOrCreateTag().putString(TAG_MIMICRY_TARGET, selectedId.toString());
        optional.get().markDirty();
        serverPlayer.displayClientMessage(Component.translatable("trnightmare.tenebrosum.mimicry.selected", targets.get(id).getName()), false);
        player.closeContainer();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
