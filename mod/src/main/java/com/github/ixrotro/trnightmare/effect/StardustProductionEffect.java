/*
 * A beneficial status effect that only marks its holder and changes nothing on tick.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** Status effect marking Stardust production; it does nothing on tick. */
public class StardustProductionEffect extends TensuraMobEffect {
    public StardustProductionEffect() {
        // The second argument is the effect's packed RGB colour.
        super(MobEffectCategory.BENEFICIAL, 0xC8A2FF);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Returning true keeps the effect active, since a false return from applyEffectTick ends
        // it early.
        return true;
    }
}
