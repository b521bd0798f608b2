package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.feature.dragon.form.PlayerDragonPart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Projectiles don't hit the {@link PlayerDragonPart}s of their own owner (or of a player sharing
 * the owner's root vehicle); other parts are still hit.
 */
@Mixin(Projectile.class)
public abstract class ProjectileDragonPartMixin {

    @Inject(method = "canHitEntity(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$skipOwnDragonParts(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // Only dragon parts are filtered here; any other target falls through to the vanilla
        // check.
        if ((Object) target instanceof PlayerDragonPart part) {
            Entity owner = ((Projectile) (Object) this).getOwner();
            // A projectile with no owner still hits every part. Matching root vehicles also spares
            // the owner when it is in the same mount stack as the part's parent.
            if (owner != null && (owner == part.getParent() || owner.getRootVehicle() == part.getParent().getRootVehicle())) {
                cir.setReturnValue(false);
            }
        }
    }
}
