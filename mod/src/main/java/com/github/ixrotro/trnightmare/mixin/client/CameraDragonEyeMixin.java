/*
 * Shifts the camera for players right after Camera.setup first sets its position. The position
 * just set is read back through the shadowed getPosition, an offset is requested, and the sum is
 * written with the shadowed setPosition. DragonRideCamera is asked first and also receives the
 * current position. DragonFormEye is only asked when that returns null, and non-player entities
 * keep the untouched position.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.event.DragonRideCamera;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormEye;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Offsets the camera right after its base position is set in
 * {@link Camera#setup}. Two sources are consulted:
 * <ul>
 *   <li>{@link DragonRideCamera} - checked first.</li>
 *   <li>{@link DragonFormEye} - used when the ride camera gives no offset.</li>
 * </ul>
 */
@Mixin(value = Camera.class, remap = false)
public abstract class CameraDragonEyeMixin {

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    public abstract Vec3 getPosition();

    /**
     * Ordinal 0 with shift AFTER places the hook right after the first setPosition(DDD) call in
     * setup, so any later code in setup works from the shifted position.
     */
    @Inject(method = "setup", remap = false, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setPosition(DDD)V", ordinal = 0, shift = At.Shift.AFTER))
    private void trnightmare$dragonEye(BlockGetter level, Entity entity, boolean detached, boolean reverse, float partial, CallbackInfo ci) {
        if (!(entity instanceof Player player)) {
            return;
        }
        Vec3 ride = DragonRideCamera.offset(player, detached, reverse, partial, getPosition());
        // A non-null ride offset ends the method, so the dragon-form eye offset is never stacked
        // on top of it.
        if (ride != null) {
            setPosition(getPosition().add(ride));
            return;
        }
        // A null result here leaves the camera where setup put it.
        Vec3 offset = DragonFormEye.offset(player, partial);
        if (offset != null) {
            setPosition(getPosition().add(offset));
        }
    }
}
