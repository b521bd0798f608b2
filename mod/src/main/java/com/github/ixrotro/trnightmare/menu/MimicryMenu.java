/*
 * Lists candidate target skills and records the clicked one against the menu's ability. The buffer
 * carries the ability id, a mode and the target ids, and the id-based constructor orders and
 * resolves those ids. The text helpers build lines for a selected target, using the player's
 * learned skills to decide whether it would add anything new.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.imitator.ImitatorDisplayHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Server menu backing the Beelzebuth mimicry placeholder screen.
 * Selecting a target stores its id on the owner's skill instance.
 */
public class MimicryMenu extends AbstractContainerMenu {
    private static final String TAG_MIMICRY_TARGET = "beelzebuth_mimicry_target";

    @Getter
    private final ManasSkill ability;

    @Getter
    private final int mode;

    @Getter
    private final List<ManasSkill> targets;

    public MimicryMenu(int windowId, Inventory inventory, FriendlyByteBuf buffer) {
        this(windowId,
                SkillAPI.getSkillRegistry().get(buffer.readResourceLocation()),
                buffer.readInt(),
                buffer.readList(FriendlyByteBuf::readResourceLocation));
    }

    /**
     * Ids are sorted by path before lookup, so a button index points at the same skill on any menu
     * built from the same id list.
     */
    public MimicryMenu(int windowId, ManasSkill ability, int mode, List<ResourceLocation> targetIds) {
        super(NightmareMenuTypes.MIMICRY_MENU.get(), windowId);
        this.ability = ability;
        this.mode = mode;
        this.targets = targetIds.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(SkillAPI.getSkillRegistry()::get)
                .toList();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            // The client only reports whether the id names a target; the tag write happens on the
            // server.
            return id >= 0 && id < targets.size();
        }
        if (id < 0 || id >= targets.size()) {
            return super.clickMenuButton(player, id);
        }

        // The player must hold the menu's ability itself, because its instance is where the choice
        // is stored.
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(serverPlayer).getSkill(ability);
        if (optional.isEmpty()) {
            return false;
        }

        ManasSkill selected = targets.get(id);
        ResourceLocation selectedId = SkillAPI.getSkillRegistry().getId(selected);
        if (selectedId == null) {
            return false;
        }

        ManasSkillInstance beelzebuth = optional.get();
        // The choice is stored as the full id string under the tag and replaces any earlier
        // choice; markDirty flags the instance as changed.
        beelzebuth.getOrCreateTag().putString(TAG_MIMICRY_TARGET, selectedId.toString());
        beelzebuth.markDirty();
        serverPlayer.displayClientMessage(Component.translatable(
                "trnightmare.beelzebuth.mimicry.placeholder.selected", selected.getName()), false);
        player.closeContainer();
        return true;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Returns the same list as getTargets.
     */
    public List<ManasSkill> getSkills() {
        return targets;
    }

    public List<Component> getRequirementLines(Player player, ManasSkill selected) {
        return List.of(
                Component.translatable("trnightmare.beelzebuth.mimicry.placeholder.line1"),
                Component.translatable("trnightmare.beelzebuth.mimicry.placeholder.line2", selected.getName())
        );
    }

    public List<Component> getGainableSkillLines(Player player, ManasSkill selected) {
        if (selected == null) {
            return List.of(Component.translatable("trnightmare.transformation.screen.skills.none"));
        }
        // Collects the ids of the player's learned skills, skipping temporary ones, so the check
        // below is a simple set lookup.
        Set<ResourceLocation> own = new LinkedHashSet<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance == null || instance.getSkill() == null || instance.isTemporarySkill()) continue;
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(instance.getSkill());
            if (id != null) own.add(id);
        }
        ResourceLocation selectedId = SkillAPI.getSkillRegistry().getId(selected);
        // There is nothing to show when the target is unregistered or already owned; a temporary
        // copy of it does not count as owned.
        if (selectedId == null || own.contains(selectedId)) {
            return List.of(Component.translatable("trnightmare.transformation.screen.skills.none"));
        }
        return ImitatorDisplayHelper.getSkillDisplayLines(List.of(selectedId));
    }
}
