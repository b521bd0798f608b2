// Stand-in for Tensura's ITransformation: an effect that transforms its bearer.
package io.github.manasmods.tensura.effect.template;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

public interface ITransformation {
    /** Whether the transformation cannot start (another transformation is already active). */
    default boolean failedToActivate(LivingEntity entity, Holder<MobEffect> effect) {
        for (var active : entity.getActiveEffects())
            if (active.getEffect() != effect && active.getEffect().value() instanceof ITransformation) return true;
        return false;
    }

    /** The after-effect once a transformation ends; the stand-in keeps no after-effect of its own. */
    default void applyDebuff(LivingEntity entity) {}
}
