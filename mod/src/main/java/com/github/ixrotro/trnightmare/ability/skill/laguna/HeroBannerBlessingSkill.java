/*
 * Turns the owner's fallen subordinates into heroic memory items and keeps them in a 135-slot
 * storage held in the skill instance's own tag. The skill has two modes. On each server tick it
 * either syncs or clears the bonuses from active memories, depending on whether the skill sits in
 * a slot, and forgetting the skill clears them as well. Pressing the skill in mode 0 opens the
 * banner menu, and pressing it in mode 1 attempts a sacrifice through HeroBannerMemoryHelper, then
 * reports why it failed or grants mastery. getSpatialStorage builds a new container from the
 * "SpatialStorage" list on every call, so edits persist only once saveContainer writes them back.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.feature.herobanner.HeroBannerMemoryHelper;
import com.github.ixrotro.trnightmare.feature.herobanner.HeroBannerMenus;
import com.github.ixrotro.trnightmare.item.HeroicMemoryItem;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class HeroBannerBlessingSkill extends LagunaSkill implements ISpatialStorage {
    /**
     * Mode indices shared by getModeId, nextMode and onPressed.
     */
    public static final int MODE_BANNER_MENU = 0;
    public static final int MODE_BANNER_SACRIFICE = 1;
    public static final int ACTIVE_SLOTS = 9;
    public static final int SPATIAL_PAGES = 5;
    /**
     * 135 equals SPATIAL_PAGES (5) times 27 slots per page.
     */
    public static final int SPATIAL_SLOTS = 135;
    /**
     * Passed as the second argument when getSpatialStorage creates the container.
     */
    public static final int SPATIAL_STACK = 1;

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/laguna.png");

    public HeroBannerBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            // The mode number is appended to the key, so mode 0 gives
            // "trnightmare.skill.mode.hero_banner_blessing.0".
            case MODE_BANNER_MENU -> "trnightmare.skill.mode.hero_banner_blessing." + MODE_BANNER_MENU;
            case MODE_BANNER_SACRIFICE -> "trnightmare.skill.mode.hero_banner_blessing." + MODE_BANNER_SACRIFICE;
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Unlike getModeId, this appends any mode number without checking it, so mode 2 would give
        // the key ending ".2".
        return Component.translatable("trnightmare.skill.mode.hero_banner_blessing." + mode);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With two modes, both directions just flip: reverse from 1 gives 0 and from 0 gives 1,
        // and forward from 0 gives 1 and from 1 gives 0.
        if (reverse) {
            return mode == 0 ? 1 : 0;
        }
        return mode == 1 ? 0 : 1;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Limits ticking to server players, which matches the cast in onTick.
        return entity instanceof ServerPlayer;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // Bonuses are re-synced on every tick while the skill is slotted. Taking it out of the
        // slot drops them on the next tick.
        if (isInSlot(player, instance)) {
            HeroBannerMemoryHelper.syncActiveMemoryBonuses(player, instance);
        } else {
            HeroBannerMemoryHelper.clearActiveMemoryBonuses(player, instance);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Bonuses are cleared before the superclass forgets the skill, so they do not outlive it.
        if (entity instanceof ServerPlayer player) {
            HeroBannerMemoryHelper.clearActiveMemoryBonuses(player, instance);
        }
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.hero_banner.toggle_on").withStyle(ChatFormatting.GOLD),
                    true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.hero_banner.toggle_off").withStyle(ChatFormatting.GRAY),
                    true);
        }
    }

    /**
     * Stores a memory only when the skill is toggled on, the owner is a server player, the owner
     * did not deal the killing blow, the death is real and the subordinate link is confirmed.
     */
    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingEntity subordinate, DamageSource source) {
        if (!instance.isToggled()) {
            return;
        }
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        if (source.getEntity() == owner) {
            return;
        }
        // Tensura sources that flag the death as not actual produce no memory.
        if (source instanceof TensuraDamageSource tensura && tensura.tensura$isNotActualDeath()) {
            return;
        }
        if (!SubordinateHelper.isSubordinate(owner, subordinate)) {
            return;
        }
        ItemStack memory = HeroBannerMemoryHelper.createMemory(subordinate, player);
        // An empty stack, or a stack that is not a memory item, is dropped without a message.
        if (memory.isEmpty() || !HeroicMemoryItem.isMemory(memory)) {
            return;
        }
        HeroBannerMemoryHelper.storeMemoryInBanner(player, instance, memory);
        // The false argument sends this to chat rather than the action bar, unlike the failure
        // messages.
        player.displayClientMessage(
                Component.translatable("trnightmare.hero_banner.memory_stored", subordinate.getName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                false);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (mode == MODE_BANNER_MENU) {
            HeroBannerMenus.openBanner(player, instance);
            return;
        }
        if (mode != MODE_BANNER_SACRIFICE) {
            return;
        }
        HeroBannerMemoryHelper.SacrificeResult result = HeroBannerMemoryHelper.performSacrifice(player, instance);
        // A failure is narrowed down in order: a missing core skill first, then too few qualifying
        // memories, and otherwise a shortfall in total EP.
        if (!result.success()) {
            if (!result.touchedCoreSkill()) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.hero_banner.sacrifice_missing_core")
                                .withStyle(ChatFormatting.RED),
                        true);
                return;
            }
            // 18 and 150000 are only message arguments here, next to the player's actual count.
            // Note that 18 × 150000 = 2,700,000, the figure used in the next message.
            if (result.qualifiedCount() < 18) {
                player.displayClientMessage(
                        Component.translatable(
                                        "trnightmare.hero_banner.sacrifice_need_memories",
                                        18,
                                        150000,
                                        result.qualifiedCount())
                                .withStyle(ChatFormatting.RED),
                        true);
                return;
            }
            player.displayClientMessage(
                    Component.translatable(
                                    "trnightmare.hero_banner.sacrifice_need_total_ep",
                                    2700000,
                                    (int) result.totalTopEp())
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }
        player.displayClientMessage(
                Component.translatable("trnightmare.hero_banner.sacrifice_success")
                        .withStyle(ChatFormatting.GOLD),
                false);
        // Mastery is granted only on a successful sacrifice.
        instance.addMasteryPoint(player);
    }

    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        SpatialStorageContainer container = new SpatialStorageContainer(SPATIAL_SLOTS, SPATIAL_STACK);
        // Tag type 10 is the NBT compound type. A missing key yields an empty list, so the
        // container starts empty.
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }

    @Override
    public void saveContainer(ManasSkillInstance instance, LivingEntity entity, SpatialStorageContainer container) {
        // This replaces the whole stored list, then marks the instance dirty.
        instance.getOrCreateTag().put("SpatialStorage", container.createTag(entity.registryAccess()));
        instance.markDirty();
    }

    /**
     * True whenever the skill has been learned, regardless of its toggle or slot state.
     */
    public static boolean hasHeroBannerBlessing(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.HERO_BANNER_BLESSING.get()).isPresent();
    }
}
