package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.SolomonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.solomon.GoeticRank;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.solomon.KeyOfDemons;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The two {@link SolomonSkill} events: the spell learning-point boost for magical
 * prodigies and the rank-dependent incoming-damage gates — Earl cancel
 * ({@link KeyOfDemons#earlCancel}), Prince magic-damage multiplier.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SolomonEvents {
    private SolomonEvents() { }

    /** Registers the SkillLearning hook. */
    public static void register() {
        // Call once during setup. This hook is a plain listener and is not picked up by the bus
        // subscriber annotation.
        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, mode, requirementPoint, point) -> {
            // Magical prodigies always reach at least the required point when learning a spell.
            if (SolomonSkill.isSpell(instance) && SolomonSkill.isMagicalProdigy(entity)) {
                // This only raises the point, never lowers it. A point of 30 against a requirement
                // of 100 becomes 100, and a point of 120 stays 120.
                point.set(Math.max(point.get(), requirementPoint));
            }
            return EventResult.pass();
        });
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Zero or negative hits are left alone, so neither the cancel check nor the multiplier
        // runs for them.
        if (target.level().isClientSide || event.getAmount() <= 0) return;
        // Only EARL and PRINCE change anything, and every other rank takes the damage unmodified.
        // For a Prince, a 10-point magic hit with a multiplier of 0.5 becomes 5.
        var rank = KeyOfDemons.rankOf(target);
        // Earl: the damage is cancelled outright when earlCancel triggers.
        if (rank == GoeticRank.EARL && KeyOfDemons.earlCancel(target, event.getSource())) {
            event.setCanceled(true);
        } else if (rank == GoeticRank.PRINCE && TensuraDamageHelper.isTensuraMagic(event.getSource())) {
            // Prince: magic damage taken is scaled by the configured multiplier.
            event.setAmount(event.getAmount() * (float) SolomonSkill.cfg().princeMagicDamageTakenMultiplier);
        }
    }
}
