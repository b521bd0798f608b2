/*
 * Registers three Tensura event listeners that let an entity with the LOCK2 intrinsic skill veto
 * skill plundering, possession and energy drain against it, but only while that skill is toggled
 * on. Each listener finds the skill instance on the affected entity and reads one or two boolean
 * flags from its tag. A set flag returns interruptFalse to cancel the action. Every other path
 * returns pass, so the action goes ahead as normal. No listener exists until register() has been
 * called.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.world.entity.LivingEntity;

public final class CNPCLockSkillEvents {

    /**
     * Private constructor, since the class only serves the static register() method.
     */
    private CNPCLockSkillEvents() {}

    public static void register() {
        // 劫技
        TensuraSkillEvents.SKILL_PLUNDER.register((target, owner, steal, skill) -> {
            // Plunder targets that are not living entities cannot hold the skill, so the event
            // passes untouched.
            if (!(target instanceof LivingEntity livingTarget)) return EventResult.pass();
            if (!SkillUtils.hasSkill(livingTarget, IntrinsicSkills.LOCK2.get())) return EventResult.pass();
            ManasSkillInstance instance = SkillUtils.getSkillOrNull(livingTarget, IntrinsicSkills.LOCK2.get());
            // getOrCreateTag reads a missing key as false, so each block stays off until its flag
            // is explicitly set to true.
            if (instance != null && instance.isToggled()
                    && instance.getOrCreateTag().getBoolean("no_skill_plunder")) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });

        // 衣依附（附身)
        TensuraEntityEvents.POSSESSION_EVENT.register((entity, possessor) -> {
            if (!SkillUtils.hasSkill(entity, IntrinsicSkills.LOCK2.get())) return EventResult.pass();
            ManasSkillInstance instance = SkillUtils.getSkillOrNull(entity, IntrinsicSkills.LOCK2.get());
            if (instance != null && instance.isToggled()
                    && instance.getOrCreateTag().getBoolean("no_possession")) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });

        // 魔素流出
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register((target, drainer, drainType, gainType, amount, isMaxDrain) -> {
            if (!SkillUtils.hasSkill(target, IntrinsicSkills.LOCK2.get())) return EventResult.pass();
            ManasSkillInstance instance = SkillUtils.getSkillOrNull(target, IntrinsicSkills.LOCK2.get());
            if (instance == null || !instance.isToggled()) return EventResult.pass();

            boolean blockEP = instance.getOrCreateTag().getBoolean("no_current_ep_drain");
            boolean blockMaxEP = instance.getOrCreateTag().getBoolean("no_max_ep_plunder");
            // Boolean.TRUE.equals treats a null value as false, so a drain whose max flag is
            // unknown counts as a current-EP drain.
            boolean drainingMax = Boolean.TRUE.equals(isMaxDrain.get());

            // Each flag guards one kind of drain. For example, with only no_current_ep_drain set,
            // a drain with isMaxDrain false is cancelled, while a max-EP drain passes.
            if ((blockEP && !drainingMax) || (blockMaxEP && drainingMax)) {
                return EventResult.interruptFalse();
            }

            return EventResult.pass();
        });
    }
}
