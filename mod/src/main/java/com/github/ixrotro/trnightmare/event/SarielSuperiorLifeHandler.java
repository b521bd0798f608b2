package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.world.entity.LivingEntity;

/**
 * Registers Sariel's "Superior Life" event hook.
 *
 * <p>When an entity holds Sariel's skill, it cannot be drained of energy by
 * another living being whose existence points are less than 50% of its own.</p>
 *
 * <p>Once the skill is mastered the threshold is raised to 75% and any
 * remaining drain is halved.</p>
 */
public final class SarielSuperiorLifeHandler {

    private SarielSuperiorLifeHandler() {}

    public static void register() {
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register((
                target, attacker, drainType, gainType, amount, percentage) -> {

            final ManasSkillInstance instance = SkillAPI.getSkillsFrom(target)
                    .getSkill(UltimateSkills.SARIEL.get()).orElse(null);
            if (instance == null) return EventResult.pass();
            // Negative mastery is treated as not holding the skill.
            if (instance.getMastery() < 0.0) return EventResult.pass();

            final double targetEp = TensuraStorages.getExistenceFrom(target).getEP();
            // Absolute EP to be drained. With percentage on, amount is a fraction of the target's
            // EP: 0.1 of 5,000 EP gives 500.
            final double drainAmount = percentage.get() ? targetEp * amount.get() : amount.get();

            // Mastered skill raises the required attacker EP ratio
            final double minEpRatio = instance.isMastered(target) ? 0.75 : 0.5;

            // Non-living attackers skip the ratio check but are still halved when the skill is
            // mastered.
            if (attacker instanceof LivingEntity attackerEntity) {
                final double attackerEp = TensuraStorages.getExistenceFrom(attackerEntity).getEP();
                // For a target with 10,000 EP, the attacker needs at least 5,000 EP, or 7,500 once
                // mastered. Below that, the drain is zeroed.
                if (attackerEp < targetEp * minEpRatio) {
                    amount.set(0.0);
                    return EventResult.interruptDefault();
                }
            }

            // Fully mastered: halve the drain amount
            if (instance.isMastered(target)) {
                final double halved = drainAmount * 0.5;
                // The result is converted back to the caller's units. A fraction of 0.1 on 5,000
                // EP drains 500, is halved to 250, and is stored as 0.05.
                amount.set(percentage.get() ? halved / targetEp : halved);
            }

            return EventResult.pass();
        });
    }
}
