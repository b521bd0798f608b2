/*
 * Lets skills soften energy drain on the entities that hold them. Skills map to a DrainBehavior,
 * and Asmodeus is registered from config during common setup. A Tensura energy-drain listener then
 * rewrites the drain amount for each mapped skill the target has.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
public class NightmareExtraEvents {

    /**
     * Per-skill tuning: when cancelBelowThreshold is set, drains under immunityThreshold times the
     * target's EP are cancelled, and other drains are multiplied by reductionFactor.
     */
    public static class DrainBehavior {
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
        // Runs on the main thread after parallel setup; the drain listener below is registered at
        // once and sees entries only after this has run.
        event.enqueueWork(() -> {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);

            registerDrainBehavior(UltimateSkills.ASMODEUS.get(),
                    new DrainBehavior(
                            full.Asmodeus.slfImmunityThreshold,
                            full.Asmodeus.slfReductionFactor,
                            full.Asmodeus.slfCancelBelowThreshold));
        });

        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register((target, attacker, drainType, gainType, amount, percentage) -> {
            for (Map.Entry<ManasSkill, DrainBehavior> entry : DRAIN_BEHAVIORS.entrySet()) {
                ManasSkill skill = entry.getKey();
                DrainBehavior behavior = entry.getValue();

                if (!SkillUtils.hasSkill(target, skill)) continue;

                double ep = TensuraStorages.getExistenceFrom(target).getEP();
                // A percentage drain is a fraction of EP: EP 1000 with amount 0.1 is a drain of
                // 100.
                double drainAmount = percentage.get() ? ep * amount.get() : amount.get();

                // With immunityThreshold 0.05 and EP 1000, any drain under 50 becomes 0 and ends
                // event processing.
                if (behavior.cancelBelowThreshold && drainAmount < ep * behavior.immunityThreshold) {
                    amount.set(0D);
                    return EventResult.interruptDefault();
                }

                // The result is scaled back into the caller's units: a drain of 100 with factor
                // 0.5 becomes 50, or 50 / 1000 = 0.05 for a percentage drain. A later matching
                // skill reads this reduced amount, so the factors compound.
                double reduced = drainAmount * behavior.reductionFactor;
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
