/*
 * Defines a tier-3 ultimate skill that evolves from a fully held Phaethon and fights through the
 * shared Deliverer helpers. Learning and automatic acquisition both need the nightmare-ults
 * gamerule and the config's evolution switch, and acquisition also needs the automatic-evolution
 * gamerule. It then delegates to UltimateEvolutionHelper with the Phaethon-to-Prometheus
 * condition. DelivererModes supplies the mode list, ids, costs and key presses, and
 * DelivererCombat holds the per-entity combat state, ticked server-side and cleared when the skill
 * is forgotten.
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

public class PrometheusSkill extends UltimateSkill implements EveryTickSkill, DelivererLine {

    public PrometheusSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    public static NightmareUltSkillConfig.Prometheus cfg() {
        // Reads the Prometheus section from the registered config on every call, so config changes
        // apply at once.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Prometheus;
    }

    @Override
    public int tier() {
        return 3;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/ability/skill/ultimate/prometheus.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Either switch being off refuses learning even when Phaethon is fully held.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                || !cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UltimateSkills.PHAETHON.get());
    }

    /** Automatic evolution from Phaethon. */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // An entity that already has this skill learned is not offered it again; the check
        // compares skill objects, not ids.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UltimateSkills.PHAETHON.get())) return false;
        if (entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                && cfg().enableUltimateEvolution) {
            // A null condition stops evolution here rather than passing null to the helper.
            if (EvolutionConditions.PHAETHON_TO_PROMETHEUS == null) return false;
            // Phaethon is passed as the source skill, and the helper's result decides acquisition.
            return UltimateEvolutionHelper.tryEvolveFromUnique(
                    entity, UltimateSkills.PROMETHEUS.get(),
                    EvolutionConditions.PHAETHON_TO_PROMETHEUS,
                    Component.translatable("trnightmare.evolution.prometheus"),
                    UltimateSkills.PHAETHON.get());
        }
        return false;
    }


    @Override
    public int getModes(ManasSkillInstance instance) {
        // The mode count depends on the instance, so it can differ between holders.
        return DelivererModes.count(instance);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return DelivererModes.next(instance, mode, reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return DelivererModes.id(instance, mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return DelivererModes.cost(entity, instance, mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        DelivererModes.press(this, instance, entity, mode);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // onTick forwards only for non-players; for players it does nothing, so their combat tick
        // depends on tickEveryTick being called directly.
        if (!(entity instanceof Player)) {
            tickEveryTick(instance, entity);
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Besides skipping the client, the negated comparison also rejects NaN: a mastery of -1 or
        // NaN returns early, while 0 proceeds.
        if (entity.level().isClientSide() || !(instance.getMastery() >= 0.0)) return;
        DelivererCombat.tick(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent runs first, then the server drops this entity's Deliverer combat state so
        // nothing keeps ticking for a forgotten skill.
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide()) DelivererCombat.clear(instance, entity);
    }
}
