/*
 * Reacts to damage taken by an owner who has switched this skill on by weakening the living
 * attacker. toggle flips a flag stored on the skill instance and copies it, with the mastered
 * state, into the owner's persistent data. The Reactive handler reads only those persistent-data
 * copies on each incoming hit. It then scales slowness and mining fatigue by the attacker's
 * existence-point tier, and binds the attacker when mastered.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Toggleable Enkidu Manas: a living attacker that damages the owner is slowed, with magnitude and
 * duration scaling by the attacker's existence-point tier. When mastered, the attacker is also bound.
 */
public final class GilgameshEnkiduManas
{
    /**
     * These persistent-data keys on the owner are the only flags the damage handler checks.
     */
    private static final String TAG_ENABLED = "TRN_GILG_enkidu_manas";
    private static final String TAG_MASTERED = "TRN_GILG_enkidu_manas_mastered";
    private static final String NBT_TOGGLE = "trnightmare_enkidu_manas";

    private GilgameshEnkiduManas() {
    }

    public static boolean isToggled(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(NBT_TOGGLE);
    }

    public static boolean isEnabled(LivingEntity owner) {
        return owner.getPersistentData().getBoolean(TAG_ENABLED);
    }

    /**
     * The new state is the inverse of the instance flag, and mastered is overwritten on every
     * call, including when switching off.
     */
    public static void toggle(ManasSkillInstance instance, LivingEntity owner, boolean mastered) {
        boolean next = !isToggled(instance);
        instance.getOrCreateTag().putBoolean(NBT_TOGGLE, next);
        instance.markDirty();

        CompoundTag tag = owner.getPersistentData();
        tag.putBoolean(TAG_ENABLED, next);
        tag.putBoolean(TAG_MASTERED, mastered);

        if (owner instanceof Player player) {
            // Passing true shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable(
                next ? "trnightmare.skill.gilgamesh.enkidu_manas.on" : "trnightmare.skill.gilgamesh.enkidu_manas.off"), true);
        }
    }

    @EventBusSubscriber(modid = "trnightmare")
    public static final class Reactive
    {
        private Reactive() {
        }

        @SubscribeEvent
        public static void onOwnerAttacked(LivingIncomingDamageEvent evt) {
            LivingEntity owner = evt.getEntity();
            CompoundTag tag = owner.getPersistentData();
            if (!tag.getBoolean(TAG_ENABLED)) return;
            // Damage with no causing entity, or with a non-living one, yields null and is ignored.
            LivingEntity attacker = evt.getSource().getEntity() instanceof LivingEntity le ? le : null;
            // Self-inflicted damage never triggers the reaction.
            if (attacker == null || !attacker.isAlive() || attacker == owner) return;
            int tier = computeTier(attacker);
            // Durations are in ticks: tier 0 gives 40 ticks at amplifier 2, tier 1 gives 50 at 3,
            // tier 2 gives 60 at 4, and tier 3 gives 70 with the amplifier capped at 4.
            int duration = 40 + tier * 10;
            int amp = Math.min(4, tier + 2);
            attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, amp, false, true, true));
            attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, duration, amp, false, true, true));
            if (tag.getBoolean(TAG_MASTERED)) {
                // The bind lasts as long as the slow effects.
                GilgameshMechanics.applyEnkiduBindReactive(owner, attacker, duration);
            }
        }

        /** Maps existence points to a tier from 0 to 3. */
        private static int computeTier(LivingEntity entity) {
            double ep = TensuraExistenceCompat.getEP(entity);
            // Thresholds are inclusive, so exactly 200,000 EP gives tier 2.
            if (ep >= 500_000) return 3;
            if (ep >= 200_000) return 2;
            if (ep >= 50_000) return 1;
            return 0;
        }
    }
}
