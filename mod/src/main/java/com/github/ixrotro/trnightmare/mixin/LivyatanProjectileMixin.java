/*
 * After a TensuraProjectile builds its damage source, a projectile flagged tk_livyatan_barrage in
 * its persistent data gets a barrier-bypass level of 4.0 on that source.
 */
package com.github.ixrotro.trnightmare.mixin;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.TensuraProjectile;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraProjectile.class, remap = false)
public abstract class LivyatanProjectileMixin {

    @Inject(
            method = "getDamageSource(Lnet/minecraft/resources/ResourceKey;F)Lnet/minecraft/world/damagesource/DamageSource;",
            at = @At("RETURN"),
            remap = false
    )
    private void tk$livyatanBarrierBypass(ResourceKey<DamageType> damageReference, float cost,
                                          CallbackInfoReturnable<DamageSource> cir) {
        // A missing key reads as false, so unflagged projectiles are left untouched.
        if (!((Entity)(Object)this).getPersistentData().getBoolean("tk_livyatan_barrage")) return;
        // A returned source of another type, or null, is left as it is.
        if (cir.getReturnValue() instanceof TensuraDamageSource tds) {
            tds.tensura$setBarrierBypassLevel(4.0F);
        }
    }
}
