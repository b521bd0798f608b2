/*
 * For Disintegration entities whose skill implements ISpiritronAbility, replaces dealDamage.
 * Living targets are damaged through the three-argument dealDamage with getDamage() and a factor
 * of 1. Other targets go through TensuraProjectile's own dealDamage. Entities with any other skill
 * keep the original method.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extending TensuraProjectile lets the handler call the inherited dealDamage overloads and
 * getDamage directly.
 */
@Mixin(value = DisintegrationEntity.class, remap = false, priority = 917)
public class DisintegrationMixin extends TensuraProjectile {

    /**
     * This constructor exists only so the class compiles against TensuraProjectile; the raw
     * EntityType cast bridges the generic parameter type.
     */
    public DisintegrationMixin(EntityType<? extends Projectile> pEntityType, Level pLevel) {
        super((EntityType) pEntityType, pLevel);
    }


    @Inject(method = "dealDamage", at = @At("HEAD"), cancellable = true)
    protected void trnightmare$dealDamage(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // getSkill() is checked for null before it is dereferenced for the inner skill.
        if (getSkill() != null && getSkill().getSkill() instanceof ISpiritronAbility) {
            // setReturnValue on the cancellable callback also skips the original dealDamage body.
            if (target instanceof LivingEntity)
                cir.setReturnValue(this.dealDamage(target, this.getDamage(),1F));
            else
                cir.setReturnValue(super.dealDamage(target));
        }
    }
}
