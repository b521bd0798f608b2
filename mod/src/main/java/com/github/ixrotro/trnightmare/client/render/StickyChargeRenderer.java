/*
 * Draws a sticky charge as a VFX effect built from the entity's state each frame. If the charge is
 * stuck to a block face, the effect is anchored at the entity origin and oriented by that face's
 * unit normal. Otherwise no normal is given and the effect hovers at half the hitbox height. Age
 * and urgency are interpolated with the partial tick, and the layers are emitted with the current
 * pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.explosion.StickyChargeEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Sticky charge renderer: emits the charge visual from the entity's live state.
 */
public class StickyChargeRenderer extends EntityRenderer<StickyChargeEntity> {

    /** Size of the charge visual. */
    private static final float SIZE = 0.3f;

    public StickyChargeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow is drawn, because the charge is only a small effect.
        this.shadowRadius = 0.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(StickyChargeEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(StickyChargeEntity entity, float yawDeg, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        Vec3 pos = entity.getPosition(partialTick);
        // The camera is made relative to the charge, matching the relative anchor positions below.
        Vec3 camPos = entityRenderDispatcher.camera.getPosition().subtract(pos);

        /* Anchor on the attached face when there is one, else hover at the center. */
        Direction face = entity.face();
        // A face becomes its unit vector. For example, UP gives (0, 1, 0).
        Vec3 normal = face != null ? Vec3.atLowerCornerOf(face.getNormal()) : null;
        Vec3 anchor = normal != null ? Vec3.ZERO : new Vec3(0, entity.getBbHeight() * 0.5, 0);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Age and urgency both include the partial tick, so pulsing stays smooth between ticks.
        VFXHelper.Firing.explosionClayCharge(layers, null, camPos, anchor, normal,
                entity.tickCount + partialTick, entity.urgency(partialTick), SIZE, entity.getId());
        layers.emit(buffer, pose.last().pose());
        // super.render runs after the effect is emitted, so the base renderer's extras still
        // apply.
        super.render(entity, yawDeg, partialTick, pose, buffer, packedLight);
    }
}
