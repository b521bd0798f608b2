/*
 * Exposes ItemInHandRenderer's private renderPlayerArm, so other code can draw a first-person
 * player arm by casting the renderer to this interface.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls the private player-arm render of {@code ItemInHandRenderer}.
 */
@Mixin(value = ItemInHandRenderer.class, remap = false)
public interface ItemInHandRendererArmInvoker {
    /**
     * Arguments map one-to-one onto renderPlayerArm; side selects which arm is drawn.
     */
    @Invoker(value = "renderPlayerArm", remap = false)
    void trnightmare$renderPlayerArm(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                     float equippedProgress, float swingProgress, HumanoidArm side);
}
