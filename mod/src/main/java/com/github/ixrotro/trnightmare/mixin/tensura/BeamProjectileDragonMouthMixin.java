/*
 * Hooks getFollowPos at HEAD and returns early with a point derived from DragonFormCast.mouth for
 * the owner. A null mouth leaves the original follow-position code to run as usual.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast;

import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes beams follow the shooter's dragon-form mouth position when one is available. */
@Mixin(value = BeamProjectile.class, remap = false)
public abstract class BeamProjectileDragonMouthMixin {

	@Inject(method = "getFollowPos", at = @At("HEAD"), cancellable = true, remap = false)
	private void trnightmare$dragonMouth(Entity owner, CallbackInfoReturnable<Vec3> cir) {
		Vec3 mouth = DragonFormCast.mouth(owner, 1.0F);
		if (mouth == null) {
			return;
		}
		BeamProjectile self = (BeamProjectile) (Object) this;
		// The result lies half a block back along the owner's normalized look direction and is
		// lowered by half the beam's bounding-box height. For example, an owner looking along +X
		// with a beam bbHeight of 1.0 shifts the point by (-0.5, -0.5, 0).
		cir.setReturnValue(mouth
			.subtract(owner.getViewVector(1.0F).normalize().scale(0.5))
			.subtract(0.0, self.getBbHeight() / 2.0F, 0.0));
	}
}
