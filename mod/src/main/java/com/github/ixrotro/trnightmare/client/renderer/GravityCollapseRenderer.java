/*
 * Draws the gravity projectile in one of three phases, picked from the entity's launched and
 * impacted flags. Before launch a core grows at the owner's palm. In flight a fading streak trails
 * the core. After impact the collapse field is drawn, timed from the impact tick. Every phase
 * queues into one Layers batch in coordinates relative to the entity, and the batch is emitted
 * once at the end.
 */
package com.github.ixrotro.trnightmare.client.renderer;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.beam.DeathStreakEntity;
import com.github.ixrotro.trnightmare.main.entity.beam.GravityCollapseEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class GravityCollapseRenderer extends EntityRenderer<GravityCollapseEntity> {

    public GravityCollapseRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(GravityCollapseEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Always renders, skipping frustum culling.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(GravityCollapseEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GravityCollapseEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float age = entity.tickCount + partialTicks;
        Vec3 pos = entity.getPosition(partialTicks);
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);
        VFXHelper.Layers l = new VFXHelper.Layers();
        float coreR = entity.getCoreRadius();
        // Charge is cast to float before dividing, so frac is a fraction, not integer division;
        // with maxCharge 0 it becomes infinite or NaN.
        float frac = (float) entity.getCharge() / entity.getMaxCharge();

        if (!entity.isLaunched()) {
            // Forming on / over the casting hand.
            Vec3 rel = Vec3.ZERO;
            LivingEntity owner = entity.getOwnerClient();
            // With no owner on the client, rel stays ZERO and the core forms at the entity's own
            // position.
            if (owner != null) {
                rel = DeathStreakEntity.palmPosition(owner, partialTicks).subtract(pos);
            }
            // form drives both the core radius and the strength argument, so size and intensity
            // ease in together over the first 8 ticks.
            float form = VFXHelper.MathHelper.easeOutCubic(VFXHelper.MathHelper.grow(age, 8F));
            VFXHelper.Firing.gravityCore(l, null, cam, rel, age, coreR * form, frac, form, entity.getId());
        } else if (!entity.hasImpacted()) {
            // Hurled: a streak trailing behind the core.
            Vec3 tail = entity.getDir().scale(-Math.min(coreR * 12F, 1F + (age - entity.getLaunchedAt()) * 1.2F));
            // The two packed colours differ only in the first pack argument, 0.5 versus 0.
            VFXHelper.Billboards.streak(l.glow, null, Vec3.ZERO, tail, coreR * 2.2F, 0F,
                    VFXHelper.Colors.pack(0.5F, 0x7B3BFF), VFXHelper.Colors.pack(0F, 0x7B3BFF), cam);
            VFXHelper.Firing.gravityCore(l, null, cam, Vec3.ZERO, age, coreR, 1F, 1F, entity.getId());
        } else {
            // Impacted: the collapse field itself.
            VFXHelper.Firing.gravityCollapse(l, null, cam, Vec3.ZERO,
                    age - entity.getImpactAt(), entity.getFieldTicks(), entity.getCollapseTicks(),
                    80F, entity.getRadius(), coreR, entity.getId());
        }

        l.emit(bufferSource, poseStack.last().pose());
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }
}
