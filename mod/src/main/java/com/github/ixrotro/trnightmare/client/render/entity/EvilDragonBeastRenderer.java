/*
 * Reduces the entity's state each frame to a few numbers and vectors: body direction, camera
 * offset, age, walk phase and speed, attack swing, death fade and light. These are handed to
 * VFXHelper.Firing.aziDragonBeast, which fills a Layers buffer. The buffer is then emitted with
 * the current pose, and only after that does the base renderer run for the name tag.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.azidahaka.EvilDragonBeastEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Thin carrier — the beast's whole form is drawn by {@link VFXHelper.Firing#aziDragonBeast},
 * driven by body yaw, walk animation, attack swing, death fade and local light.
 */
public class EvilDragonBeastRenderer extends EntityRenderer<EvilDragonBeastEntity> {
    public EvilDragonBeastRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.7F;
    }

    @SuppressWarnings("deprecation")
    @Override
    public ResourceLocation getTextureLocation(EvilDragonBeastEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(EvilDragonBeastEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + partialTick;
        // rotLerp takes the short way round, so a yaw moving from 359 to 1 does not spin the beast
        // backwards.
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        Vec3 movement = Vec3.directionFromRotation(0.0F, bodyYaw);
        Vec3 toCam = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));
        float windup = entity.attackAge(partialTick);
        // A windup of 0 to 10 ticks maps to one sine hump: 5 gives sin(π/2) = 1, and 0 gives 0.
        // Any value outside that range, negative included, gives no swing.
        float attack = windup >= 0F && windup < 10F ? Mth.sin(windup / 10F * (float) Math.PI) : 0F;
        // Stays at 1 while alive, then falls to 0 over 20 ticks of death: deathTime 10 with
        // partialTick 0 gives 0.5.
        float dissolve = entity.deathTime > 0
                ? 1F - Mth.clamp((entity.deathTime + partialTick) / 20F, 0F, 1F) : 1F;
        // Uses the brighter of block and sky light. Level 15 gives 1.0 and level 0 gives the 0.35
        // floor, so the beast is never drawn fully black.
        float light = 0.35F + 0.65F * Mth.clamp(
                Math.max(LightTexture.block(packedLight), LightTexture.sky(packedLight)) / 15F, 0F, 1F);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.aziDragonBeast(layers, null,
                toCam, movement, age,
                entity.walkAnimation.position(partialTick), entity.walkAnimation.speed(partialTick),
                attack, dissolve, light);
        layers.emit(buffers, poseStack.last().pose());
        // This runs after the emit, so the base renderer adds only its name tag on top of the
        // effect.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight); // keep vanilla name tag
    }
}
