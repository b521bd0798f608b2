package com.github.ixrotro.trnightmare.ability.skill.ultimate.maat;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Blue Soul gravity: pins a target to the ground during Ma'at's slams and keeps it heavy for a while after.
 */
public final class MaatGravity {
    private MaatGravity() {}

    /** Pulls the target down this tick: flight stops and any upward motion is cancelled. */
    public static void grounded(LivingEntity target) {
        if (target instanceof Player player && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        Vec3 motion = target.getDeltaMovement();
        target.setDeltaMovement(motion.x, Math.min(motion.y, -0.5), motion.z);
        target.hurtMarked = true;
    }

    /** Keeps the target heavy for {@code ticks}: slowed, unable to jump high, and pulled down now. */
    public static void lock(LivingEntity target, int ticks) {
        if (ticks <= 0) return;
        grounded(target);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 2, false, false, true));
        target.removeEffect(MobEffects.SLOW_FALLING);
        target.removeEffect(MobEffects.LEVITATION);
        target.removeEffect(MobEffects.JUMP);
    }
}
