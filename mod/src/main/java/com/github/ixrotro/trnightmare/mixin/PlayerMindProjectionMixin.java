package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mind Projection: while a player has the effect, every position counts as free, the player
 * can't be collided with, and the player isn't pushed out of blocks.
 */
@Mixin(Entity.class)
public abstract class PlayerMindProjectionMixin {

    /**
     * HEAD injection: for an affected player the vanilla free-space check never runs. Every other
     * entity, and any unaffected player, gets the original result.
     */
    @Inject(method = "isFree(DDD)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$mindProjectionIsFree(double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        // The double cast is needed because the mixin class is not declared as an Entity subtype;
        // at runtime this is the target Entity.
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player && player.hasEffect(NightmareMobEffects.MIND_PROJECTION)) cir.setReturnValue(true);
    }

    /**
     * Returning false makes anything that relies on this check treat the affected player as
     * passable.
     */
    @Inject(method = "canBeCollidedWith()Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$mindProjectionNotCollidable(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player && player.hasEffect(NightmareMobEffects.MIND_PROJECTION)) cir.setReturnValue(false);
    }

    @Inject(method = "moveTowardsClosestSpace(DDD)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$mindProjectionSkipPushOut(double x, double y, double z, CallbackInfo ci) {
        // An incorporeal player is not pushed out of solid blocks.
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player && player.hasEffect(NightmareMobEffects.MIND_PROJECTION)) ci.cancel();
    }
}
