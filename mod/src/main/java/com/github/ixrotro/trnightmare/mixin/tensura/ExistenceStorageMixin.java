/*
 * Gives ExistenceStorage a back-reference to its LivingEntity through IExistenceMixin and replaces
 * setSpiritualHealth so that CORE_DAMAGE damps changes. The entity has to be supplied from outside
 * with setLivingEntity; until then the setter is a plain assignment. Priority 917 is below the
 * default 1000, so other mixins on this class are ordered after this one.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.api.IExistenceMixin;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;

import java.util.Objects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ExistenceStorage.class, priority = 917, remap = false)
public class ExistenceStorageMixin implements IExistenceMixin {
    /**
     * Added field, null until setLivingEntity is called.
     */
    private LivingEntity entity;
    @Shadow
    private double spiritualHealth;

    @Override
    public LivingEntity getLivingEntity() {
        return this.entity;
    }

    @Override
    public void setLivingEntity(LivingEntity entity) {
        this.entity = entity;
    }

    @Overwrite
    public void setSpiritualHealth(double spiritualHealth) {
        if (getLivingEntity() != null) {
            // Worked example: current 100, requested 60, amplifier 1 gives 100 + (-40 × 0.75) =
            // 70; amplifier 3 gives 90; amplifier 4 or higher clamps the factor to 0 and leaves
            // the value unchanged. Increases are damped the same way.
            if (!getLivingEntity().hasEffect(NightmareMobEffects.CORE_DAMAGE)) {
                this.spiritualHealth = spiritualHealth;
            } else {
                // Core damage scales each change down by 25% per amplifier level
                this.spiritualHealth += (spiritualHealth - this.spiritualHealth) * Math.max(0.0, 1 - 0.25 * (Objects.requireNonNull(this.getLivingEntity().getEffect(NightmareMobEffects.CORE_DAMAGE)).getAmplifier()));
            }
        } else {
            // With no linked entity the requested value is stored directly.
            this.spiritualHealth = spiritualHealth;
        }
    }
}
