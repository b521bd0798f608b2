/*
 * Hooks two steps of the block-model element deserializer. getAngle returns the element's raw
 * angle float without the original method's handling, and getRotation hands a rotation object to
 * ModelEulerRotations whenever that helper recognises it as Euler. FaceBakeryEulerRotationMixin
 * later asks the same helper for a quaternion when vertices are baked.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.render.ModelEulerRotations;
import com.google.gson.JsonObject;

import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementRotation;
import net.minecraft.util.GsonHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Accepts any {@code rotation.angle} value in block model elements and lets
 * {@link ModelEulerRotations} parse Euler rotations.
 */
@Mixin(value = BlockElement.Deserializer.class, remap = false)
public class BlockElementFreeRotationMixin {

    /**
     * Cancelling at HEAD means the original getAngle never runs, so values like 30 or -72.5 pass
     * through as written; a missing angle field still makes GsonHelper throw.
     */
    @Inject(method = "getAngle", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$allowFreeAngles(JsonObject json, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(GsonHelper.getAsFloat(json, "angle"));
    }

    @Inject(method = "getRotation", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$allowEulerRotation(JsonObject json, CallbackInfoReturnable<BlockElementRotation> cir) {
        // Elements without a rotation field fall through to the original getRotation.
        if (!json.has("rotation")) {
            return;
        }
        JsonObject rotation = GsonHelper.getAsJsonObject(json, "rotation");
        // Rotation objects that are not Euler are left to the original parser.
        if (ModelEulerRotations.isEuler(rotation)) {
            cir.setReturnValue(ModelEulerRotations.parse(rotation));
        }
    }
}
