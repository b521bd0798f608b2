/*
 * Defines an ultimate skill that evolves from the Deliverer unique skill and hands almost all
 * behaviour to the Deliverer helpers, passing itself as a DelivererLine. Mode count, ids, cycling
 * and costs are all computed by DelivererModes from the skill instance, so the number of modes is
 * not fixed in this class. Combat ticks on the server through DelivererCombat, reached from
 * tickEveryTick for players and from onTick for other entities, and forgetting the skill clears
 * that combat state. Evolution checks follow the same pattern as the Persephone skill, with the
 * Deliverer as source and DELIVERER_TO_PHAETHON as the condition set.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.deliverer.DelivererCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.deliverer.DelivererLine;
import com.github.ixrotro.trnightmare.ability.skill.unique.deliverer.DelivererModes;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import java.util.List;

/**
 * Ultimate evolution of The Deliverer. Modes, costs and casting run through {@link DelivererModes}, combat
 * through {@link DelivererCombat}.
 *
 * <p>Evolution and balance settings are in {@link NightmareUltSkillConfig.Phaethon}.
 */
public class PhaethonSkill extends UltimateSkill implements EveryTickSkill, DelivererLine {

    public PhaethonSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Nothing is cached in this class; each call reads the Phaethon section from the config
     * registry.
     */
    public static NightmareUltSkillConfig.Phaethon cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Phaethon;
    }

    /**
     * Fixed tier value of 2 for the DelivererLine interface.
     */
    @Override public int tier() { return 2; }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/phaethon.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Gated by the Nightmare ults rule, the config toggle and full possession of the
        // Deliverer; the automatic-evolution rule is not consulted here.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.DELIVERER.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Checks run in order (automatic-evolution rule, not yet learned, Deliverer held, ults
        // rule, config toggle, non-null condition set); only when all pass is the helper asked to
        // evolve, naming the Deliverer as the source skill.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;

        // The learned list is built only to return false when this skill is already learned.
        List<ManasSkill> skills = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList();
        if (skills.contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.DELIVERER.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // A null condition set is refused here so the helper is never called without one.
        if (EvolutionConditions.DELIVERER_TO_PHAETHON == null) return false;

        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity, UltimateSkills.PHAETHON.get(), EvolutionConditions.DELIVERER_TO_PHAETHON,
                Component.translatable("trnightmare.evolution.phaethon"), UniqueSkills.DELIVERER.get());
    }

    // --- Mode stack --------------------------------------------------------------------------------------

    @Override public int getModes(ManasSkillInstance instance) { return DelivererModes.count(instance); }

    /**
     * Cycling is left to DelivererModes with the instance, matching getModes, which also counts
     * modes from the instance.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return DelivererModes.next(instance, mode, reverse);
    }

    @Override public String getModeId(ManasSkillInstance instance, int mode) { return DelivererModes.id(instance, mode); }

    /**
     * Cost takes the entity as well as the instance and mode, unlike the count and id lookups.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return DelivererModes.cost(entity, instance, mode);
    }

    // --- Ticking -----------------------------------------------------------------------------------------

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    /**
     * Non-players run the same tickEveryTick body, so the client and negative-mastery guard covers
     * them too.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players tick through EveryTickSkill; other entities tick here.
        if (!(entity instanceof Player)) tickEveryTick(instance, entity);
    }

    /**
     * Skipped on the client and while mastery is negative; otherwise each call runs one
     * DelivererCombat.tick with this skill passed along.
     */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        DelivererCombat.tick(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Base forget handling runs first, then this instance's combat state is cleared on the
        // server.
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide()) DelivererCombat.clear(instance, entity);
    }

    // --- Casting -----------------------------------------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // No client or server check here; every press goes to DelivererModes.press with this skill
        // as context.
        DelivererModes.press(this, instance, entity, mode);
    }
}
