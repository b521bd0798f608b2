package io.github.ixrotro.legacytensura.effect.template;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Small status-effect helpers (e.g. blockade checks).
 */
public final class MobEffectHelper {

    private MobEffectHelper() {}

    /**
     * Returns true if the entity has an effect that blocks teleportation (spatial / energy blockade).
     */
    public static boolean noTeleportation(LivingEntity entity) {
        MobEffect spatial = TensuraMobEffects.SPATIAL_BLOCKADE.get();
        MobEffect energy = TensuraMobEffects.ENERGY_BLOCKADE.get();
        // Returns on the first blocking effect; an entity with no effects gets false.
        for (MobEffectInstance inst : entity.getActiveEffects()) {
            // Compared by identity against the registered effect instances.
            MobEffect e = inst.getEffect().value();
            if (e == spatial || e == energy) {
                return true;
            }
        }
        return false;
    }
}
