package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.world.entity.LivingEntity;

/**
 * Hooks for the Lock 2 sub-options: no-skill-plunder, no-possession, no-current-EP-drain and
 * no-max-EP-plunder. Each applies only while the target's Lock 2 skill is toggled on.
 *
 * These are TR global events (TensuraSkillEvents / TensuraEntityEvents); a hook cancels by
 * returning EventResult.interruptFalse().
 */
public final class CNPCLockSkillEvents {

    private CNPCLockSkillEvents() {}

    /**
     * Register the Lock 2 hooks on the TR event buses.
     */
    public static void register() {

        // No-skill-plunder.
        TensuraSkillEvents.SKILL_PLUNDER.register((target, owner, steal, skill) -> {
            // The plunder target is not typed as a living entity, so anything else passes
            // unchecked.
            if (!(target instanceof LivingEntity le)) return EventResult.pass();
            if (!SkillUtils.hasSkill(le, IntrinsicSkills.LOCK2.get())) return EventResult.pass();
            ManasSkillInstance inst = SkillUtils.getSkillOrNull(le, IntrinsicSkills.LOCK2.get());
            // Each option needs Lock 2 toggled on and its flag set. A missing flag reads false,
            // which allows the action.
            if (inst != null && inst.isToggled()
                    && inst.getOrCreateTag().getBoolean("no_skill_plunder"))
                return EventResult.interruptFalse();
            return EventResult.pass();
        });

        // No-possession.
        TensuraEntityEvents.POSSESSION_EVENT.register((entity, possessor) -> {
            // Same rule as plunder: Lock 2 toggled and the no_possession flag set.
            if (!SkillUtils.hasSkill(entity, IntrinsicSkills.LOCK2.get())) return EventResult.pass();
            ManasSkillInstance inst = SkillUtils.getSkillOrNull(entity, IntrinsicSkills.LOCK2.get());
            if (inst != null && inst.isToggled()
                    && inst.getOrCreateTag().getBoolean("no_possession"))
                return EventResult.interruptFalse();
            return EventResult.pass();
        });

        // No-current-EP-drain and no-max-EP-plunder — block EP stolen by the caster.
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register(
                (target, drainer, drainType, gainType, amount, isMaxDrain) -> {
                    if (!SkillUtils.hasSkill(target, IntrinsicSkills.LOCK2.get()))
                        return EventResult.pass();
                    ManasSkillInstance inst = SkillUtils.getSkillOrNull(target, IntrinsicSkills.LOCK2.get());
                    // With Lock 2 toggled off, every drain passes regardless of the flags.
                    if (inst == null || !inst.isToggled()) return EventResult.pass();

                    boolean blockEP = inst.getOrCreateTag().getBoolean("no_current_ep_drain");
                    boolean blockMaxEP = inst.getOrCreateTag().getBoolean("no_max_ep_plunder");

                    // Current-EP drains are blocked by blockEP, max-EP drains by blockMaxEP.
                    boolean drainingMax = Boolean.TRUE.equals(isMaxDrain.get());

                    // The two flags are independent. Setting both blocks every drain, and setting
                    // neither blocks none.
                    if (blockEP && !drainingMax) return EventResult.interruptFalse();
                    if (blockMaxEP && drainingMax) return EventResult.interruptFalse();

                    return EventResult.pass();
                });
    }
}
