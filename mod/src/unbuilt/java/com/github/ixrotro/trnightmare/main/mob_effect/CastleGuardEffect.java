/*
 * Has a fixed BENEFICIAL category and color 0x87CEFA and no modifiers. m_6742_ does nothing, and
 * m_6584_ returns false for every duration.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class CastleGuardEffect extends MobEffect {
    public CastleGuardEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x87CEFA);
    }
    
    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }
}
