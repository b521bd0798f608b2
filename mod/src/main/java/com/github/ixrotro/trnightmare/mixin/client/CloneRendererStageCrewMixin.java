/*
 * Changes how a clone is drawn when StageCrewAppearanceHelper marks it as Stage Crew.
 * StageCrewMorphClient supplies a shape entity, the clone's pose is copied onto that shape, and
 * the shape's own renderer draws it with the clone's yaw, partial tick, pose stack, buffers and
 * light. Clones that are not Stage Crew, or that have no shape, render normally.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.imitator.StageCrewMorphClient;
import com.github.ixrotro.trnightmare.feature.imitator.StageCrewAppearanceHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.client.entity.human.CloneRenderer;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders a Stage Crew clone as its resolved shape entity. The normal render is
 * cancelled only when a shape is available.
 */
@Mixin(value = CloneRenderer.class, remap = false)
public abstract class CloneRendererStageCrewMixin {

    @Inject(
            method = "render(Lio/github/manasmods/tensura/entity/human/CloneEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void trnightmare$renderStageCrewShape(CloneEntity clone, float entityYaw, float partialTick,
                                                  PoseStack poseStack, MultiBufferSource buffer, int light, CallbackInfo ci) {
        if (!StageCrewAppearanceHelper.isStageCrew(clone)) {
            return;
        }
        LivingEntity shape = StageCrewMorphClient.shapeFor(clone);
        // With no shape the normal clone render runs, so the clone stays visible while a shape is
        // unavailable.
        if (shape == null) {
            return;
        }
        // The pose is synced before rendering because the shape entity is what gets drawn, not the
        // clone.
        StageCrewMorphClient.syncShapePose(clone, shape);
        Minecraft mc = Minecraft.getInstance();
        EntityRenderer<? super LivingEntity> renderer =
                mc.getEntityRenderDispatcher().getRenderer(shape);
        renderer.render(shape, entityYaw, partialTick, poseStack, buffer, light);
        // Cancelling only after the shape is rendered stops the default renderer from drawing the
        // clone body as well.
        ci.cancel();
    }
}
