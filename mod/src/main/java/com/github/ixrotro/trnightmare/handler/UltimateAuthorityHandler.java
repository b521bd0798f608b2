/*
 * Shields entities that have learned at least one ULTIMATE-type Tensura skill from living sources
 * that have none. register() attaches one shared check to the energy drain, spiritual hurt and
 * possession events. That check interrupts the event with a false result when the target has an
 * ultimate skill and the source does not. onAttack, on the NeoForge incoming-damage event, cuts
 * damage under the same condition, scaled by how many ultimate skills the victim holds. The three
 * Tensura hooks take effect only once register() is called, while onAttack relies on the bus
 * subscription.
 */
package com.github.ixrotro.trnightmare.handler;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class UltimateAuthorityHandler {

    private UltimateAuthorityHandler() {}

    /**
     * Each lambda ignores the amount, type and flag arguments; only target and source decide the
     * outcome.
     */
    public static void register() {
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register((target, source, drainType, gainType, amount, isMaxDrain) ->
                vetoUltimateVersusNonUltimate(target, source));
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, source, hurtType, critical, amount, simulate) ->
                vetoUltimateVersusNonUltimate(target, source));
        TensuraEntityEvents.POSSESSION_EVENT.register((target, source) ->
                vetoUltimateVersusNonUltimate(target, source));
    }

    private static EventResult vetoUltimateVersusNonUltimate(LivingEntity target, Entity source) {
        // Non-living or null sources pass, so a drain, hurt or possession with no living source is
        // never vetoed.
        if (!(source instanceof LivingEntity livingSource)) {
            return EventResult.pass();
        }

        SkillStorage targetSkillStorage = SkillAPI.getSkillsFrom(target);
        SkillStorage sourceSkillStorage = SkillAPI.getSkillsFrom(livingSource);

        // A skill counts only if it is a Tensura Skill whose type is ULTIMATE; learned instances
        // of any other skill class are filtered out.
        boolean targetHasUltimateSkill = targetSkillStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(io.github.manasmods.tensura.ability.skill.Skill.class::isInstance)
                .map(io.github.manasmods.tensura.ability.skill.Skill.class::cast)
                .anyMatch(skill -> skill.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.ULTIMATE);

        boolean sourceHasUltimateSkill = sourceSkillStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(io.github.manasmods.tensura.ability.skill.Skill.class::isInstance)
                .map(io.github.manasmods.tensura.ability.skill.Skill.class::cast)
                .anyMatch(skill -> skill.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.ULTIMATE);

        // If both sides have ultimate skills, or neither does, pass lets the event continue to
        // other listeners.
        if (targetHasUltimateSkill && !sourceHasUltimateSkill) {
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    @SubscribeEvent
    public static void onAttack(LivingIncomingDamageEvent event) {
        Entity sourceEntity = event.getSource().getEntity();
        // Damage with no living source entity, such as environmental damage, is left unchanged.
        if (!(sourceEntity instanceof LivingEntity attacker)) return;

        LivingEntity victim = event.getEntity();

        SkillStorage victimSkillStorage = SkillAPI.getSkillsFrom(victim);
        SkillStorage attackerSkillStorage = SkillAPI.getSkillsFrom(attacker);

        boolean victimHasUltimateSkill = victimSkillStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(io.github.manasmods.tensura.ability.skill.Skill.class::isInstance)
                .map(io.github.manasmods.tensura.ability.skill.Skill.class::cast)
                .anyMatch(skill -> skill.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.ULTIMATE);

        boolean attackerHasUltimateSkill = attackerSkillStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(io.github.manasmods.tensura.ability.skill.Skill.class::isInstance)
                .map(io.github.manasmods.tensura.ability.skill.Skill.class::cast)
                .anyMatch(skill -> skill.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.ULTIMATE);

        if (victimHasUltimateSkill && !attackerHasUltimateSkill) {
            // The full count is taken only inside this branch, where the victim is known to hold
            // at least one ultimate skill.
            long ultimateSkillCount = victimSkillStorage.getLearnedSkills().stream()
                    .map(ManasSkillInstance::getSkill)
                    .filter(io.github.manasmods.tensura.ability.skill.Skill.class::isInstance)
                    .map(io.github.manasmods.tensura.ability.skill.Skill.class::cast)
                    .filter(skill -> skill.getType() == io.github.manasmods.tensura.ability.skill.Skill.SkillType.ULTIMATE)
                    .count();

            float amount = event.getAmount();
            // Example: 30 damage against a victim with two ultimate skills becomes 30 × 0.33 =
            // 9.9; with three or more the damage is set to zero.
            if (ultimateSkillCount == 1) event.setAmount(amount * 0.66f);
            else if (ultimateSkillCount == 2) event.setAmount(amount * 0.33f);
            else if (ultimateSkillCount >= 3) event.setAmount(0);
        }
    }
}
