/*
 * Draws an essence offering in two passes: first the offering's item stack floats above the entity
 * with a sine bob and a steady spin, then the offering effect is built in VFXHelper layers and
 * emitted with the stack's current pose. Every effect position is an offset from the interpolated
 * entity position, so the effect pass runs only after the item's transforms are popped. The
 * culling box is padded because the effect reaches past the offering's own box.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.dragowarden.EssenceOfferingEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/**
 * Renders an essence offering: its item bobs and spins in the air, and the
 * offering effect is drawn between it and its shrieker.
 */
public class EssenceOfferingRenderer extends EntityRenderer<EssenceOfferingEntity> {
    private final ItemRenderer items;

    public EssenceOfferingRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.getItemRenderer();
        this.shadowRadius = 0.2F;
    }

    @Override
    public boolean shouldRender(EssenceOfferingEntity offering, Frustum frustum, double x, double y, double z) {
        // Padding the box by 6 blocks keeps the effect drawn while the offering itself is just out
        // of view.
        return frustum.isVisible(offering.getBoundingBox().inflate(6));
    }

    @Override
    public ResourceLocation getTextureLocation(EssenceOfferingEntity offering) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(EssenceOfferingEntity offering, float entityYaw, float partialTicks,
                       PoseStack stack, MultiBufferSource buffers, int light) {
        float time = offering.age(partialTicks);
        Vec3 pos = offering.getPosition(partialTicks);
        stack.pushPose();
        // Bobs 0.06 blocks either way around 0.25 above the feet; sin(time * 0.1) repeats about
        // every 63 ticks.
        stack.translate(0.0, 0.25 + 0.06 * Mth.sin(time * 0.1F), 0.0);
        // Three degrees per tick gives one full turn every 120 ticks.
        stack.mulPose(Axis.YP.rotationDegrees(time * 3.0F));
        stack.scale(0.8F, 0.8F, 0.8F);
        this.items.renderStatic(offering.stack(), ItemDisplayContext.GROUND, light,
                OverlayTexture.NO_OVERLAY, stack, buffers, offering.level(), offering.getId());
        stack.popPose();

        // Camera and bell are both offsets from the interpolated position, matching the
        // untransformed pose used at emit.
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(pos);
        Vec3 bell = Vec3.atCenterOf(offering.shrieker()).add(0.0, 0.1, 0.0).subtract(pos);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The effect starts 0.3 blocks above the feet and runs to a point 0.1 above the shrieker
        // block's center.
        VFXHelper.Firing.dragoWardenOffering(layers, null, cam, new Vec3(0.0, 0.3, 0.0), bell,
                time, offering.kind());
        layers.emit(buffers, stack.last().pose());
        super.render(offering, entityYaw, partialTicks, stack, buffers, light);
    }
}
