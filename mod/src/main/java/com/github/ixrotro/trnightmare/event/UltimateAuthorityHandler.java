/*
 * Tensura energy drain, spiritual hurt and possession are vetoed, and incoming damage is scaled
 * down, when the target holds an ULTIMATE-type Tensura skill and the living aggressor holds none.
 * register() attaches the three Tensura listeners to one shared veto. onAttack is a separate
 * NeoForge damage handler that repeats the same two checks itself. No state is kept between calls:
 * every decision reads both entities' learned skills at that moment.
 */
package com.github.ixrotro.trnightmare.event;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class UltimateAuthorityHandler {
    private UltimateAuthorityHandler() {
    }

    /**
     * Each listener drops its event-specific arguments, such as energy amounts or the hurt type,
     * and passes only the victim and the acting entity to the veto.
     */
    public static void register() {
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register((target, drainer, drainType, gainType, energy, maxHealthDrain) ->
                vetoUltimateVersusNonUltimate(target, drainer));
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker, value, hurtType, causeDeath, spawnSoul) ->
                vetoUltimateVersusNonUltimate(target, attacker));
        TensuraEntityEvents.POSSESSION_EVENT.register((target, possessor) ->
                vetoUltimateVersusNonUltimate(target, possessor));
    }

    /** Whether the entity holds at least one ULTIMATE Tensura skill. */
    public static boolean holdsUltimate(LivingEntity entity) {
        // This is the same test as the inline streams below, written with a pattern match. An
        // entity with no learned skills gives false.
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .anyMatch(skill -> skill instanceof Skill tensura && tensura.getType() == Skill.SkillType.ULTIMATE);
    }

    /**
     * Cancels with interruptFalse only when the target has at least one ULTIMATE skill and the
     * living aggressor has none. Non-living aggressors always pass. Skills that are not Tensura
     * Skill instances are ignored.
     */
    private static EventResult vetoUltimateVersusNonUltimate(LivingEntity target, Entity aggressor) {
        if (!(aggressor instanceof LivingEntity source)) return EventResult.pass();

        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        SkillStorage sourceStorage = SkillAPI.getSkillsFrom(source);

        // anyMatch stops at the first ULTIMATE skill. An empty storage gives false, so a target
        // with no skills is never protected.
        boolean targetHasUltimateSkill = targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == Skill.SkillType.ULTIMATE);

        boolean sourceHasUltimateSkill = sourceStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == Skill.SkillType.ULTIMATE);

        // With one ULTIMATE on the target and none on the aggressor, the event is interrupted. If
        // both hold one, it passes, so ultimate holders affect each other normally.
        if (targetHasUltimateSkill && !sourceHasUltimateSkill) {
            return EventResult.interruptFalse();
        }

        return EventResult.pass();
    }

    @SubscribeEvent
    public static void onAttack(LivingIncomingDamageEvent event) {
        // getEntity is the causing entity, such as the shooter of a projectile, so a ranged hit is
        // judged by the shooter's skills.
        Entity dmgEntity = event.getSource().getEntity();
        // Damage with no living causing entity is never scaled.
        if (!(dmgEntity instanceof LivingEntity source)) return;
        LivingEntity target = event.getEntity();

        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        SkillStorage sourceStorage = SkillAPI.getSkillsFrom(source);

        boolean targetHasUltimateSkill = targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == Skill.SkillType.ULTIMATE);

        boolean sourceHasUltimateSkill = sourceStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == Skill.SkillType.ULTIMATE);

        // Scaling by the target's ultimate count: 1 gives 66% (10 becomes 6.6), 2 gives 33% (3.3),
        // and 3 or more gives 0. The count is at least 1 here, so some branch always applies.
        if (targetHasUltimateSkill && !sourceHasUltimateSkill) {
            // The count keeps the same filter as the flag: only Tensura Skill instances of
            // ULTIMATE type.
            long ultimateSkillCount = targetStorage.getLearnedSkills().stream()
                    .map(ManasSkillInstance::getSkill)
                    .filter(skill -> skill instanceof Skill)
                    .map(skill -> (Skill) skill)
                    .filter(skill -> skill.getType() == Skill.SkillType.ULTIMATE)
                    .count();
            // The multiplier applies to the amount as it stands now, including any change made by
            // earlier listeners.
            float amt = event.getAmount();
            if (ultimateSkillCount == 1L) {
                event.setAmount(amt * 0.66f);
            } else if (ultimateSkillCount == 2L) {
                event.setAmount(amt * 0.33f);
            } else if (ultimateSkillCount >= 3L) {
                // The damage becomes zero, but the event itself is not canceled.
                event.setAmount(0.0f);
            }
        }
    }
}
