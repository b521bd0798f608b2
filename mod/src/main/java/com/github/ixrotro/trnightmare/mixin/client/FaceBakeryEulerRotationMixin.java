/*
 * Replaces FaceBakery's per-vertex element rotation whenever ModelEulerRotations holds an Euler
 * quaternion for the given rotation; otherwise the original rotation code runs.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.render.ModelEulerRotations;

import net.minecraft.client.renderer.block.model.BlockElementRotation;
import net.minecraft.client.renderer.block.model.FaceBakery;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies arbitrary Euler rotations to baked block geometry.
 */
@Mixin(value = FaceBakery.class, remap = false)
public class FaceBakeryEulerRotationMixin {

    @Inject(method = "applyElementRotation", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$applyEuler(Vector3f vertex, BlockElementRotation rotation, CallbackInfo ci) {
        Quaternionf euler = ModelEulerRotations.get(rotation);
        // A null quaternion leaves the vertex to the original method.
        if (euler == null) {
            return;
        }
        Vector3f origin = rotation.origin();
        // The JOML calls change the vertex in place, turning it about the origin: origin (8,8,8)
        // and vertex (16,8,8) give (8,0,0) after sub, a rotation keeps that length 8, and add
        // returns a point 8 units from the origin.
        vertex.sub(origin).rotate(euler).add(origin);
        ci.cancel();
    }
}
