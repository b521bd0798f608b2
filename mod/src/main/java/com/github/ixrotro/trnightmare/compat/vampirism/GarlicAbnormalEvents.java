/*
 * Weakens or blocks the Vampirism garlic effect for entities with Tensura abnormal-condition
 * skills. Nullification blocks the effect at the Applicable stage and strips it at the Added
 * stage. Resistance swaps the incoming instance for one that lasts a quarter as long with an
 * amplifier one lower. Both handlers share a per-thread flag that is set while they add or remove
 * the effect themselves, so the events those nested calls fire pass through untouched.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class GarlicAbnormalEvents {
    private static final ResourceLocation VAMPIRISM_GARLIC = ResourceLocation.fromNamespaceAndPath("vampirism", "garlic");

    // Guards against re-entry while the effect is removed or re-added from within the handler.
    private static final ThreadLocal<Boolean> RECURSE_WEAKEN = ThreadLocal.withInitial(() -> false);

    private GarlicAbnormalEvents() {}

    /**
     * Matches by registry key, so any other effect, or a null instance, gives false.
     */
    private static boolean isGarlic(MobEffectInstance inst) {
        if (inst == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(inst.getEffect().value());
        return VAMPIRISM_GARLIC.equals(id);
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        MobEffectInstance inst = event.getEffectInstance();
        if (!isGarlic(inst)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (TRNHelper.hasImmunity(entity, ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }
        if (RECURSE_WEAKEN.get() || !TRNHelper.hasResistance(entity, ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get())) {
            return;
        }
        // For example, 200 ticks at amplifier 2 becomes 50 ticks at amplifier 1, and 3 ticks gives
        // (int)0.75 = 0, which is raised to the floor of 1.
        int dur = Math.max(1, (int) (inst.getDuration() * 0.25F));
        int amp = Math.max(0, inst.getAmplifier() - 1);
        // When weakening changes nothing, as for 1 tick at amplifier 0, the original instance is
        // applied as it is.
        if (dur == inst.getDuration() && amp == inst.getAmplifier()) {
            return;
        }
        // Added runs before the incoming instance is stored, so the weakened copy is applied here
        // in place of the original.
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        // While the flag is set, the nested addEffect fires Applicable and Added for the copy, and
        // both return early, so 50 ticks is not cut again to 12, then 3, then 1.
        RECURSE_WEAKEN.set(true);
        try {
            entity.addEffect(new MobEffectInstance(inst.getEffect(), dur, amp, inst.isAmbient(), inst.isVisible(), inst.showIcon()));
        } finally {
            RECURSE_WEAKEN.set(false);
        }
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        MobEffectInstance inst = event.getEffectInstance();
        if (!isGarlic(inst)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (TRNHelper.hasImmunity(entity, ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get())) {
            if (RECURSE_WEAKEN.get()) {
                return;
            }
            RECURSE_WEAKEN.set(true);
            try {
                entity.removeEffect(inst.getEffect());
            } finally {
                RECURSE_WEAKEN.set(false);
            }
            return;
        }
        if (!TRNHelper.hasResistance(entity, ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get())) {
            return;
        }
        if (RECURSE_WEAKEN.get()) {
            return;
        }
        int dur = Math.max(1, (int) (inst.getDuration() * 0.25F));
        int amp = Math.max(0, inst.getAmplifier() - 1);
        if (dur == inst.getDuration() && amp == inst.getAmplifier()) {
            return;
        }
        RECURSE_WEAKEN.set(true);
        try {
            // Removal comes first because vanilla addEffect merges into an existing instance and
            // keeps the longer duration and higher amplifier, which would discard the weaker copy.
            entity.removeEffect(inst.getEffect());
            entity.addEffect(new MobEffectInstance(inst.getEffect(), dur, amp, inst.isAmbient(), inst.isVisible(), inst.showIcon()));
        } finally {
            RECURSE_WEAKEN.set(false);
        }
    }
}
