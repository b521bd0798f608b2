package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.nation.siege.TrebuchetEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Assembles the trebuchet from block models: the frame, the swinging arm, and
 * the sling carrying a boulder or fire-pot while loaded. A health bar shows
 * briefly after damage, and a reload bar shows while reloading.
 */
public class TrebuchetRenderer extends EntityRenderer<TrebuchetEntity> {

    public static final String FRAME_MODEL = "trebuchet";
    public static final String ARM_MODEL = "trebuchet_arm";
    public static final String SLING_MODEL = "trebuchet_sling";
    public static final String BOULDER_MODEL = "trebuchet_boulder";
    public static final String FIRE_POT_MODEL = "fire_pot";

    public TrebuchetRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.4F;
    }

    @Override
    public boolean shouldRender(TrebuchetEntity entity, Frustum camera,
                                double camX, double camY, double camZ) {
        // Inflate the box so the swinging arm is not culled.
        return camera.isVisible(entity.getBoundingBox().inflate(4.5D));
    }

    @Override
    public ResourceLocation getTextureLocation(TrebuchetEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(TrebuchetEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + partialTick;
        // Mth.rotLerp takes the short way round, so a yaw wrapping from 359 to 1 degrees does not
        // spin the frame. The 180 offset turns the models to face the entity's heading.
        float yaw = 180.0F - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        // Seeding from the entity id keeps per-entity model variation stable from frame to frame.
        long seed = entity.getId();

        // frame
        NationBlockRenderer.drawModel(FRAME_MODEL, yaw, ItemStack.EMPTY, -1,
                pose, buffers, packedLight, age, seed);

        // arm at the pivot, sling on the tip
        float arm = entity.armAngle(partialTick);
        // Order matters: turn to the heading, move up to the pivot, then swing. The arm then
        // rotates about the pivot in the trebuchet's own frame.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(0.0D, 3.5D, 0.0D);      // pivot (model coords)
        pose.mulPose(Axis.XP.rotationDegrees(arm));
        // Yaw is 0 here because the pose already carries it.
        NationBlockRenderer.drawModel(ARM_MODEL, 0.0F, ItemStack.EMPTY, -1,
                pose, buffers, packedLight, age, seed);

        // sling + payload; the payload shows only while the arm is loaded
        boolean loaded = (entity.nextKind() != 0
                              && entity.fireAge(partialTick) > 50.0F)
                         || (entity.winding()
                             && entity.nextKind() != 0);
        // The tip frame is nested inside the pivot frame so the sling follows the arm. The two
        // pops below must match these two pushes.
        pose.pushPose();
        pose.translate(0.0D, 0.0D, 3.5D);      // tip
        // counter the arm rotation so the sling hangs, with a slight sway
        pose.mulPose(Axis.XP.rotationDegrees(-arm + Mth.sin(age * 0.12F) * 3.0F));
        NationBlockRenderer.drawModel(SLING_MODEL, 0.0F, ItemStack.EMPTY, -1,
                pose, buffers, packedLight, age, seed);
        if (loaded) {
            // The drop is taken in the counter-rotated frame, so the payload always hangs 0.82
            // below the sling point.
            pose.translate(0.0D, -0.82D, 0.0D);
            // Kind 2 selects the fire pot. Any other nonzero kind draws a boulder.
            NationBlockRenderer.drawModel(
                    entity.nextKind() == 2
                            ? FIRE_POT_MODEL : BOULDER_MODEL,
                    0.0F, ItemStack.EMPTY, -1,
                    pose, buffers, packedLight, age, seed);
        }
        pose.popPose();      // tip
        pose.popPose();      // pivot
        // Health bar after recent damage (fading out between 70 and 100 ticks)
        // and reload bar while reloading.
        float hurt = entity.hurtAge(partialTick);
        // The 0.999 cut-off keeps float rounding from showing a bar at full health. The bar
        // disappears 100 ticks after damage.
        boolean showHealth = entity.healthFraction() < 0.999F && hurt < 100.0F;
        float reload = entity.reloadFraction();
        if (showHealth || reload < 1.0F) {
            Vec3 camOffset = entityRenderDispatcher.camera.getPosition()
                    .subtract(entity.getPosition(partialTick));
            // This copies the matrix so the bars keep the entity-origin transform.
            Matrix4f pm = new Matrix4f(pose.last().pose());
            VFXHelper.Layers layers = new VFXHelper.Layers();
            if (showHealth) {
                // 1 until 70 ticks after damage, 0 from 100; at 85 ticks it is halfway.
                float fade = 1.0F - VFXHelper.MathHelper.smoothstep(70.0F, 100.0F, hurt);
                VFXHelper.Firing.chastiefolHealthBar(layers, pm, camOffset,
                        new Vec3(0.0D, entity.getBbHeight() + 0.6D, 0.0D),
                        1.8F, entity.healthFraction(), fade);
            }
            // A reload fraction below 1 means the trebuchet is still reloading.
            if (reload < 1.0F) {
                // sit the reload bar above the health bar when both show;
                // otherwise it takes the health bar's place.
                VFXHelper.Firing.chastiefolHealthBar(layers, pm, camOffset,
                        new Vec3(0.0D, entity.getBbHeight() + (showHealth ? 0.85D : 0.6D), 0.0D),
                        1.2F, reload, 0.8F);
            }
            layers.emit(buffers, pose.last().pose());
        }
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
