/*
 * Hooks the skill cooldown update event once register() is called. When the owner holds
 * Alternative in slot 0, each normal countdown step of a magic-tagged or unique-type skill loses
 * one extra tick. Every path returns pass, so the handler only changes newCooldown and never stops
 * the event.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AlternativeSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import net.minecraft.world.entity.LivingEntity;

/** While Alternative is in the first slot, magic and unique skills cool down twice as fast. */
public final class AlternativeCooldownHandler {

    private AlternativeCooldownHandler() {
    }

    public static void register() {
        SkillEvents.SKILL_UPDATE_COOLDOWN.register(AlternativeCooldownHandler::onCooldownTick);
    }

    private static dev.architectury.event.EventResult onCooldownTick(
            ManasSkillInstance instance, LivingEntity owner, int mode, int currentCooldown, Changeable<Integer> newCooldown) {
        // A cooldown already at zero, a missing owner or the client side leaves the value
        // untouched.
        if (currentCooldown <= 0 || owner == null || owner.level().isClientSide()) {
            return dev.architectury.event.EventResult.pass();
        }
        ManasSkillInstance alt = SkillAPI.getSkillsFrom(owner)
                .getSkill(UltimateSkills.ALTERNATIVE.get()).orElse(null);
        if (alt == null || !(alt.getSkill() instanceof AlternativeSkill alternativeSkill)) {
            return dev.architectury.event.EventResult.pass();
        }
        // Alternative held in any slot other than index 0 gives no bonus.
        if (!alternativeSkill.isInSlot(owner, alt, 0)) {
            return dev.architectury.event.EventResult.pass();
        }
        boolean magic = instance.is(TensuraSkillTags.MAGIC);
        boolean unique = instance.getSkill() instanceof Skill tensuraSkill
                && tensuraSkill.getType() == Skill.SkillType.UNIQUE;
        if (!magic && !unique) {
            return dev.architectury.event.EventResult.pass();
        }
        int next = newCooldown.get();
        // Only take an extra tick off a normal one-tick countdown step.
        if (next == currentCooldown - 1 && next > 0) {
            // Example: current 10, proposed 9, stored 8, which halves the wait. A proposed 1
            // becomes 0, but a proposed 0 is skipped, so the value never goes negative. Any other
            // change made by a different hook is left as it is.
            newCooldown.set(next - 1);
        }
        return dev.architectury.event.EventResult.pass();
    }
}
