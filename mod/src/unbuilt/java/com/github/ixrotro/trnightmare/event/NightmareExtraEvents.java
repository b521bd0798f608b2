/*
 * Lets holders of certain skills block or shrink energy drains aimed at them. Common setup queues
 * main-thread work that reads the ultimate-skill config and registers a drain behavior for a
 * skill, and it also registers a listener on Tensura's energy drain event at once. The listener
 * walks the registered behaviors and rewrites the drain amount in place.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

public class NightmareExtraEvents {
    public static class DrainBehavior {
        /**
         * Fraction of the target's EP; drains smaller than this share are zeroed when
         * cancelBelowThreshold is set.
         */
        public double immunityThreshold;
        public double reductionFactor;
        public boolean cancelBelowThreshold;

        public DrainBehavior(double immunityThreshold, double reductionFactor, boolean cancelBelowThreshold) {
            this.immunityThreshold = immunityThreshold;
            this.reductionFactor = reductionFactor;
            this.cancelBelowThreshold = cancelBelowThreshold;
        }
    }

    private static final Map<ManasSkill, DrainBehavior> DRAIN_BEHAVIORS = new HashMap<>();

    public static void registerDrainBehavior(ManasSkill skill, DrainBehavior behavior) {
        DRAIN_BEHAVIORS.put(skill, behavior);
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            registerDrainBehavior(UltimateSkills.ASMODEUS.get(), new DrainBehavior(full.Asmodeus.slfImmunityThreshold, full.Asmodeus.slfReductionFactor, full.Asmodeus.slfCancelBelowThreshold));
        });

        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register((target, attacker, drainType, gainType, amount, percentage) -> {
            // Each matching skill reads the amount already changed by earlier entries, so
            // reductions from several held skills multiply.
            for (Map.Entry<ManasSkill, DrainBehavior> entry : DRAIN_BEHAVIORS.entrySet()) {
                ManasSkill skill = entry.getKey();
                DrainBehavior behavior = entry.getValue();
                if (!SkillUtils.hasSkill(target, skill)) continue;

                // Compute actual drain amount (flat quantity)
                double ep = TensuraStorages.getExistenceFrom(target).getEP();
                // When percentage is set, amount is a share of EP: with EP 1000 and amount 0.1,
                // the drain is 100.
                double drainAmount = percentage.get() ? ep * amount.get() : amount.get();

                // With threshold 0.2 and EP 1000, a drain of 100 is below 200 and is cancelled.
                if (behavior.cancelBelowThreshold && drainAmount < ep * behavior.immunityThreshold) {
                    amount.set(0.0);
                    return EventResult.interruptDefault(); // stop remaining listeners with the drain zeroed
                }

                // Apply reduction factor to the drain amount
                double reduced = drainAmount * behavior.reductionFactor;
                // The reduced drain goes back in the caller's units: with factor 0.5, 100 becomes
                // 50, stored as 0.05 of EP 1000.
                if (percentage.get()) {
                    amount.set(reduced / ep);
                } else {
                    amount.set(reduced);
                }
            }
            return EventResult.pass();
        });
    }
}
