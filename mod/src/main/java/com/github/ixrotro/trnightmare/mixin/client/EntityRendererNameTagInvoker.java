/*
 * Lets other code call EntityRenderer's internal shouldShowName and renderNameTag on any renderer,
 * by casting it to this interface.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code EntityRenderer}'s internal name-tag helpers.
 */
@Mixin(value = EntityRenderer.class, remap = false)
public interface EntityRendererNameTagInvoker {

    @Invoker(value = "shouldShowName", remap = false)
    boolean trnightmare$shouldShowName(Entity entity);

    /**
     * Arguments go straight to renderNameTag, so callers must supply the text, pose stack,
     * buffers, light and partial tick the renderer would use.
     */
    @Invoker(value = "renderNameTag", remap = false)
    void trnightmare$renderNameTag(Entity entity, Component text, PoseStack poseStack,
                                   MultiBufferSource buffer, int light, float partialTick);
}
