/*
 * Hooks the skill cooldown update event so that each normal tick of a magic-tagged or unique-type
 * skill's cooldown removes two ticks instead of one. This applies only to an entity whose
 * Alternative skill passes its slot 0 check. register() must be called for the listener to take
 * effect, because the class carries no bus subscriber annotation.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AlternativeSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import net.minecraft.world.entity.LivingEntity;

/** Makes magic and unique skill cooldowns tick down twice as fast while Alternative's slot 0 check passes. */
public final class AlternativeCooldownHandler {
    private AlternativeCooldownHandler() {
    }

    public static void register() {
        SkillEvents.SKILL_UPDATE_COOLDOWN.register(AlternativeCooldownHandler::onCooldownTick);
    }

    private static EventResult onCooldownTick(
            ManasSkillInstance instance,
            LivingEntity entity,
            int mode,
            int cooldown,
            Changeable<Integer> newCooldown
    ) {
        // A cooldown already at zero, a missing entity or a client-side update is left unchanged.
        if (cooldown <= 0 || entity == null || entity.level().isClientSide()) {
            return EventResult.pass();
        }
        ManasSkillInstance alternative = SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.ALTERNATIVE.get())
                .orElse(null);
        // The Alternative instance must exist and its skill must be an AlternativeSkill before the
        // slot check can be asked.
        if (alternative == null || !(alternative.getSkill() instanceof AlternativeSkill skill)) {
            return EventResult.pass();
        }
        if (!skill.isInSlot(entity, alternative, 0)) {
            return EventResult.pass();
        }
        boolean magic = instance.is(TensuraSkillTags.MAGIC);
        // A skill counts as unique only when it is a Tensura Skill whose type is UNIQUE; a magic
        // tag alone also qualifies.
        boolean unique = instance.getSkill() instanceof Skill concrete && concrete.getType() == Skill.SkillType.UNIQUE;
        if (!magic && !unique) {
            return EventResult.pass();
        }
        // On a normal one-tick decrement, take off one extra tick.
        int added = newCooldown.get();
        // Example: cooldown 10 with a proposed 9 becomes 8. With cooldown 1 the proposed 0 fails
        // the added > 0 test, so the value never drops below zero. A value that another listener
        // has already changed away from cooldown - 1 is left as it is.
        if (added == cooldown - 1 && added > 0) {
            newCooldown.set(added - 1);
        }
        return EventResult.pass();
    }
}
