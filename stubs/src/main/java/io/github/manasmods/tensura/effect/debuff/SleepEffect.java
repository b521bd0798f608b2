// Stand-in for Tensura's SleepEffect: forces its bearer to sleep.
package io.github.manasmods.tensura.effect.debuff;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class SleepEffect extends TensuraMobEffect {
    public SleepEffect(MobEffectCategory category, int color) { super(category, color); }

    public static boolean isForcedSleeping(LivingEntity entity) { return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP)); }
}
