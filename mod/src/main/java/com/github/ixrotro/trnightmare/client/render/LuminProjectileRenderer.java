/*
 * Draws Lumin projectiles with VFX emitters only, with no model or name tag. render interpolates
 * the entity position, builds a world-space matrix from the pose, and picks the spear or bolt
 * emitter by runtime type. It emits through that same matrix, so unlike the other renderers here
 * it passes absolute camera and entity positions.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.lumin.LuminProjectile;
import com.github.ixrotro.trnightmare.entity.lumin.RadiantSpearEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/** Runs the Lumin bolt / spear emitters in world coordinates. */
public class LuminProjectileRenderer<T extends LuminProjectile> extends EntityRenderer<T> {

    public LuminProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Manual interpolation between the previous and current tick position, for example x from
        // 10 to 11 at partialTicks 0.5 gives 10.5.
        Vec3 origin = new Vec3(Mth.lerp(partialTicks, entity.xOld, entity.getX()), Mth.lerp(partialTicks, entity.yOld, entity.getY()), Mth.lerp(partialTicks, entity.zOld, entity.getZ()));
        // The pose is already centred on the entity, and translating by -origin turns it into a
        // world-space matrix; copying it leaves the pose stack's own matrix untouched.
        Matrix4f world = new Matrix4f(poseStack.last().pose()).translate((float) -origin.x, (float) -origin.y, (float) -origin.z);
        Vec3 camPos = entityRenderDispatcher.camera.getPosition();
        // The raw velocity is used as the direction and is not normalised here.
        Vec3 dir = entity.getDeltaMovement();
        float time = entity.tickCount + partialTicks;

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Spear entities get the spear visuals, and every other LuminProjectile falls back to the
        // bolt.
        if (entity instanceof RadiantSpearEntity) {
            VFXHelper.Firing.luminSpear(layers, world, camPos, origin, dir, time, entity.getId());
        } else {
            VFXHelper.Firing.luminBolt(layers, world, camPos, origin, dir, time, entity.getId());
        }
        // The batch is emitted through the world matrix, not the pose, because the emitters were
        // given absolute positions.
        layers.emit(buffers, world);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(@NotNull T entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
