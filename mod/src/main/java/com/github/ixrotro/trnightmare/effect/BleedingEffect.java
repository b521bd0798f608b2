package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodMagicConfig;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class BleedingEffect extends TensuraMobEffect {

    /**
     * Holds the entity whose bleed damage is being applied right now, so damage handlers can
     * recognise it.
     */
    private static LivingEntity bleeding;

    public BleedingEffect() {
        super(MobEffectCategory.HARMFUL, new Color(160, 12, 24).getRGB());
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0; // every second
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.level().isClientSide()) return true;

        // Damage scales with amplifier + 1. Example: bleedDamage 2 at amplifier 1 deals 4 per
        // second.
        float damage = NightmareBloodMagicConfig.get().BloodArmory.bleedDamage * (amplifier + 1);
        
        // Reset invulnerableTime so bleed damage isn't blocked by the 0.5 s i-frame window
        // that gets set every time the entity gets hit by any source.
        entity.invulnerableTime = 0;

        // The previous holder is restored in finally, so nested hurt calls or a thrown exception
        // leave it as it was before.
        LivingEntity previous = bleeding;
        bleeding = entity;
        try {
            entity.hurt(entity.damageSources().source(TensuraDamageTypes.BLOOD_DRAIN), damage);
        } finally {
            bleeding = previous;
        }
        return true;
    }
    
    /**
     * Returns true if the given entity is currently experiencing a bleed damage tick.
     */
    public static boolean isBleedTick(LivingEntity entity) {
        return bleeding != null && bleeding == entity;
    }
}
