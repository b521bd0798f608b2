package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.albion.AlbionShotEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visual host for {@link AlbionShotEntity}: no textured mesh, only
 * the procedural {@link VFXHelper.Firing} presets.
 *
 * <p>While airborne, draws either a fireball (kind 0) or a shell. Once the
 * shot is blasting, the blast preset is drawn instead of the flight shape.
 */
public class AlbionShotRenderer extends EntityRenderer<AlbionShotEntity> {

    public AlbionShotRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    // Cull against the bounding box grown by the blast's reach.
    @Override
    public boolean shouldRender(AlbionShotEntity entity, Frustum camera, double camX, double camY, double camZ) {
        // The margin grows with the blast. For example, a blast radius of 2 inflates the box by 2
        // * 2.5 + 4 = 9 blocks on every side.
        return camera.isVisible(entity.getBoundingBox().inflate(entity.blastRadius() * 2.5 + 4.0));
    }

    @Override
    public ResourceLocation getTextureLocation(AlbionShotEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(AlbionShotEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Vec3 pos = entity.getPosition(partialTick);
        // Camera offset from the interpolated position, so the effect is built in entity-local
        // space.
        Vec3 camera = entityRenderDispatcher.camera.getPosition().subtract(pos);
        Vec3 crystalCenter = new Vec3(0, entity.getBbHeight() * 0.5, 0); // middle of the bounding box
        boolean fireball = entity.kind() == 0;
        long seed = entity.seed();
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Blasting takes precedence over kind: once blasting, the flight shape is never drawn,
        // whichever kind it is.
        if (entity.blasting()) {
            VFXHelper.Firing.albionBlast(layers, null, camera, crystalCenter,
                    entity.sinceBlast(partialTick), entity.blastRadius(), fireball, seed);
        } else if (fireball) {
            VFXHelper.Firing.albionFireball(layers, null, camera, crystalCenter,
                    entity.getDeltaMovement(), entity.age(partialTick), 1.3f, seed);
        } else {
            VFXHelper.Firing.albionShell(layers, null, camera, crystalCenter,
                    entity.getDeltaMovement(), entity.age(partialTick), 0.9f, seed);
        }
        layers.emit(buffer, poseStack.last().pose());
        // The base renderer runs after the effect is emitted and adds the name tag when one is
        // shown.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
