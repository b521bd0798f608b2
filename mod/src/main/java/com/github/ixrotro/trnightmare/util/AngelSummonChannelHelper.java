/*
 * Channel state is a boolean flag in the entity's persistent data. begin sets the flag and freezes
 * the entity at once. tick must be called every tick to renew the slowness and the zeroed velocity
 * while the flag is set. end clears the flag, after which the last slowness lapses within five
 * ticks.
 */
package com.github.ixrotro.trnightmare.util;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Locks caster movement while an angel summon is being channelled.
 */
public final class AngelSummonChannelHelper {
    public static final String TAG_SUMMON_CHANNEL = "trnightmare_angel_summon_channel";

    private AngelSummonChannelHelper() {}

    public static void begin(LivingEntity entity) {
        entity.getPersistentData().putBoolean(TAG_SUMMON_CHANNEL, true);
        // Amplifier 255 with no ambient flag, particles or icon. The short 5-tick duration means
        // the lock wears off quickly once tick stops renewing it.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 255, false, false, false));
        freeze(entity);
    }

    public static void tick(LivingEntity entity) {
        if (entity.getPersistentData().getBoolean(TAG_SUMMON_CHANNEL)) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 255, false, false, false));
            freeze(entity);
        }
    }

    public static void end(LivingEntity entity) {
        entity.getPersistentData().remove(TAG_SUMMON_CHANNEL);
    }

    public static boolean isChanneling(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(TAG_SUMMON_CHANNEL);
    }

    private static void freeze(LivingEntity entity) {
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0f;
        // hurtMarked makes the server send the zeroed velocity to the client, so a player's own
        // input is overridden. fallDistance is reset so the hold builds up no fall damage.
        entity.hurtMarked = true;
    }
}
