package com.github.ixrotro.trnightmare.entity;

import com.github.ixrotro.trnightmare.ability.skill.unique.BreakerHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * For creatures born of magicules that cannot be poisoned by them: the magicule poison effect is refused,
 * its damage ignored, and any poison already on the entity removed.
 */
public final class MagiculePoisonImmunity {
    private MagiculePoisonImmunity() {}

    public static boolean blocks(MobEffectInstance effect) {
        return BreakerHelper.isMagiculePoisonEffect(effect);
    }

    public static boolean blocks(DamageSource source) {
        return BreakerHelper.isMagiculePoisonDamage(source);
    }

    public static void cleanse(LivingEntity entity) {
        entity.getActiveEffects().stream().filter(MagiculePoisonImmunity::blocks).map(MobEffectInstance::getEffect).toList()
                .forEach(entity::removeEffect);
    }
}
