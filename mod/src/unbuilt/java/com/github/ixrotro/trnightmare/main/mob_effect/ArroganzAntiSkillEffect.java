/*
 * Declares a beneficial effect with no behaviour of its own: it registers no modifiers, m_6742_ is
 * empty and m_6584_ always returns false.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class ArroganzAntiSkillEffect extends MobEffect {
    public ArroganzAntiSkillEffect() {
        super(MobEffectCategory.BENEFICIAL, 8900346); //light sky blue color
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

}
