package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidAnchorEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidSerpentEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The void anchor, drawn in one of two forms picked by its mode: in mode 0 the ritual offering aimed
 * at the ritual center, otherwise the anchor itself, tethered back to its serpent while unbroken.
 */
public class VoidAnchorRenderer extends EntityRenderer<VoidAnchorEntity> {

    public VoidAnchorRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(VoidAnchorEntity entity, Frustum frustum, double x, double y, double z) {
        // Mode 1 skips the frustum test and needs only the distance check. Otherwise the box grows
        // from 4 to 48 blocks once the ritual age is non-negative.
        if (!entity.shouldRender(x, y, z)) {
            return false;
        }
        // Once the ritual has started its effect reaches far past the entity's box
        return entity.mode() == 1
                || frustum.isVisible(entity.getBoundingBox().inflate(entity.ritualAge(0.0F) >= 0.0F ? 48.0D : 4.0D));
    }

    @Override
    public ResourceLocation getTextureLocation(VoidAnchorEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(VoidAnchorEntity entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int light) {
        float age = entity.age(partialTicks);
        Vec3 whereWeAre = entity.getPosition(partialTicks);
        Vec3 originCam = this.entityRenderDispatcher.camera.getPosition().subtract(whereWeAre);
        // Floored brightness from the packed block and sky light
        float bright = 0.45F + 0.55F * Mth.clamp(
                Math.max(LightTexture.block(light), LightTexture.sky(light)) / 15.0F, 0.0F, 1.0F);

        VFXHelper.Layers layers = new VFXHelper.Layers();

        if (entity.mode() == 0) {
            // The ritual center is a fixed world point; aim at it horizontally
            Vec3 target = entity.ritualCenter();
            Vec3 toTarget = new Vec3(target.x - whereWeAre.x, 0.0D, target.z - whereWeAre.z);
            VFXHelper.Firing.voidOffering(layers, null, originCam, Vec3.ZERO,
                    toTarget, age, entity.ritualAge(partialTicks), 90.0F, bright);
        } else {
            // The anchor is centred at half its hitbox height.
            Vec3 centre = new Vec3(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
            float shatter = entity.brokenAge(partialTicks);
            VFXHelper.Firing.voidAnchor(layers, null, originCam, centre, age,
                    24.0F, entity.healthShare(), entity.hitAge(partialTicks), shatter, bright, entity.getId());

            // Tether back to the serpent while the anchor is unbroken
            if (shatter < 0.0F) {
                // The serpent is looked up by id every frame. No tether is drawn if it is missing,
                // dead or not grown.
                Entity host = entity.level().getEntity(entity.serpentId());
                if (host instanceof VoidSerpentEntity serpent && serpent.isAlive() && serpent.grown()) {
                    // The tether ends at the serpent's mid-height, relative to the anchor.
                    Vec3 toHost = serpent.getPosition(partialTicks).add(0.0D, serpent.getBbHeight() * 0.5D, 0.0D)
                            .subtract(whereWeAre);
                    // Reaches full length after 24 ticks.
                    float thread = Mth.clamp(age / 24.0F, 0.0F, 1.0F); // grows in, then holds
                    VFXHelper.Firing.voidTether(layers, null, originCam, centre, toHost, age, thread);
                }
            }
        }

        layers.emit(buffer, poseStack.last().pose());
        super.render(entity, yaw, partialTicks, poseStack, buffer, light);
    }
}
