/*
 * Defines the Lord of Treasures tier of the Gilgamesh skill, whose modes, key input, ticking and
 * storehouse are handled by shared Gilgamesh helper classes, with GilgameshTier.LORD_OF_TREASURES
 * passed on every call. The class itself decides acquisition: canLearnSkill and
 * checkAcquiringRequirement gate it on gamerules, config and full ownership of the BABYLON unique
 * skill. The latter also checks evolution conditions and maximum magicule before attempting the
 * evolution. Storage opens through GilgameshStorehouseMenu, and loading and saving go through
 * GilgameshStorehouseHelper and GilgameshSkillCore for the same instance and tier.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshSkillCore;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshStorehouseHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshTier;
import com.github.ixrotro.trnightmare.menu.GilgameshStorehouseMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.SkillIconFrames;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class TreasureGilgameshSkill extends UltimateSkill implements ISpatialStorage {

    /**
     * Animated icon frames built from an indexed texture path over indices 0 to 7; getSkillIcon
     * picks among them.
     */
    private static final ResourceLocation[] ICON_FRAMES = SkillIconFrames.buildIndexed(
            "textures/ability/animated/gilgamesh/lord_", 0, 7);
    private static final int[] ICON_TICK = {8};

    public TreasureGilgameshSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Fetches this skill's section of the ultimate-skill config on every call rather than keeping
     * it in a field, so each check reads whatever the registry currently returns.
     */
    private static NightmareUltSkillConfig.GilgameshLord cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).GilgameshLord;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // The same mpAcquirement value is also the minimum maximum magicule that
        // checkAcquiringRequirement demands before evolving.
        return cfg().mpAcquirement;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // All four conditions must hold: the parent's rules, the NIGHTMARE_ULTS gamerule, the
        // enableUltimateEvolution config flag, and full possession of BABYLON.
        if (!super.canLearnSkill(instance, entity))
            return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS))
            return false;
        if (!cfg().enableUltimateEvolution)
            return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.BABYLON.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Each check returns false at the first failure, so the evolution attempt at the end runs
        // only when every earlier check passes.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION))
            return false;
        // Maps each learned instance to its skill and refuses if this skill is already among them.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;
        if (!cfg().enableUltimateEvolution)
            return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.BABYLON.get()))
            return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS))
            return false;
        // Also refuses when the helper reports an earlier evolution into this skill.
        if (UltimateEvolutionHelper.hasEvolved(entity, UltimateSkills.GILGAMESH_LORD_OF_TREASURES.get())) {
            return false;
        }
        // The null check makes a missing condition set fail acquisition instead of throwing. When
        // all conditions pass, the maximum magicule must reach mpAcquirement, and then the result
        // of tryEvolveFromUnique, called with BABYLON as the source skill, is returned.
        if (EvolutionConditions.BABYLON_TO_GILGAMESH_LORD != null
                && EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.BABYLON_TO_GILGAMESH_LORD)) {
            if (EnergyHelper.getMaxMagicule(entity) < cfg().mpAcquirement) return false;
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.GILGAMESH_LORD_OF_TREASURES.get(),
                    EvolutionConditions.BABYLON_TO_GILGAMESH_LORD, Component.translatable("trnightmare.evolution.gilgamesh_lord"),
                    UniqueSkills.BABYLON.get());
        }
        return false;
    }

    // ── Modes & input — delegate to the shared Gilgamesh core ──

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Every mode and input hook passes LORD_OF_TREASURES, so the shared core applies this
        // tier's mode list and behaviour.
        return GilgameshSkillCore.modeCount(GilgameshTier.LORD_OF_TREASURES);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return GilgameshSkillCore.nextMode(instance, mode, reverse, GilgameshTier.LORD_OF_TREASURES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return GilgameshSkillCore.getModeId(GilgameshTier.LORD_OF_TREASURES, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return GilgameshSkillCore.modeName(GilgameshTier.LORD_OF_TREASURES, mode);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks regardless of toggle state; the core's onTickInSlot decides what each tick does.
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        GilgameshSkillCore.onTickInSlot(instance, entity, GilgameshTier.LORD_OF_TREASURES, this);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        GilgameshSkillCore.onPressed(instance, entity, mode, GilgameshTier.LORD_OF_TREASURES, this);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return GilgameshSkillCore.onHeld(instance, entity, heldTicks, mode, GilgameshTier.LORD_OF_TREASURES, this);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Release forwards the mode but neither heldTicks nor keyNumber to the core.
        GilgameshSkillCore.onRelease(instance, entity, mode, GilgameshTier.LORD_OF_TREASURES);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return GilgameshSkillCore.canScroll(instance, entity, mode, GilgameshTier.LORD_OF_TREASURES);
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        GilgameshSkillCore.onScroll(instance, entity, delta, GilgameshTier.LORD_OF_TREASURES);
    }

    // ── Spatial storage ──

    @Override
    public void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) {
        // Only server-side players open the menu; other entities do nothing. Here the entity is
        // both viewer and owner, starting at page 0.
        if (entity instanceof ServerPlayer player) {
            GilgameshStorehouseMenu.open(player, entity, instance, GilgameshTier.LORD_OF_TREASURES, 0);
        }
    }

    /**
     * Overload where the viewer and the storage owner can differ; it also starts at page 0 and
     * does nothing unless the opener is a ServerPlayer.
     */
    public void openSpatialStorage(LivingEntity opener, LivingEntity owner, ManasSkillInstance instance) {
        if (opener instanceof ServerPlayer player) {
            GilgameshStorehouseMenu.open(player, owner, instance, GilgameshTier.LORD_OF_TREASURES, 0);
        }
    }

    @Override
    public void openSpatialStoragePage(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance, int page) {
        // Opens the requested page directly, since the caller already supplies a ServerPlayer.
        GilgameshStorehouseMenu.open(player, owner, instance, GilgameshTier.LORD_OF_TREASURES, page);
    }

    @Override
    public @NotNull SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provide) {
        // Builds the container from the instance's data for this tier; saveContainer writes it
        // back through the core using the same tier.
        return GilgameshStorehouseHelper.load(instance, provide, GilgameshTier.LORD_OF_TREASURES);
    }

    @Override
    public void saveContainer(ManasSkillInstance instance, LivingEntity entity, SpatialStorageContainer container) {
        GilgameshSkillCore.saveStorehouse(instance, entity, container, GilgameshTier.LORD_OF_TREASURES);
    }

    @Override
    public MutableComponent getSkillDescription() {
        // The description text comes from a translation key, so its wording lives in the language
        // files.
        return Component.translatable("trnightmare.skill.ultimate.gilgamesh_lord_of_treasures.description");
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SkillIconFrames.pickAnimated(ICON_FRAMES, ICON_TICK, 5);
    }
}
