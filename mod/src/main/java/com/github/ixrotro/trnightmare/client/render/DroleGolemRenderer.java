/*
 * Renders the golem through VFXHelper's procedural assembly effect rather than a model. Each frame
 * it derives assembly progress from the entity's age, builds the effect into a fresh layer set at
 * the entity origin, emits it, then calls the base renderer.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.demon.DroleGolemEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Drole's earth golem: drawn as an assembled stone-and-earth construct (the construct VFX
 * used for golems), which rises out of the ground over its first 20 ticks.
 */
public class DroleGolemRenderer extends EntityRenderer<DroleGolemEntity> {
    /**
     * Body and rune colours handed to golemAssemble in that order.
     */
    private static final int BODY_RGB = 0xFF6E5A43;
    private static final int RUNE_RGB = 0xFFB0FF6A;

    public DroleGolemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Shadow radius used by the base renderer's shadow pass.
        this.shadowRadius = 0.9F;
    }

    @Override
    public ResourceLocation getTextureLocation(DroleGolemEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DroleGolemEntity golem, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        Vec3 anchor = golem.getPosition(partial);
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(anchor);
        // Progress grows linearly from 0 at spawn to 1 at tick 20 and the clamp holds it there;
        // tick 10 with partial 0.5 gives 0.525.
        float assemble = Mth.clamp((golem.tickCount + partial) / 20.0F, 0.0F, 1.0F);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Vec3.ZERO anchors the effect at the entity origin; the UUID's low bits give a per-entity
        // value that stays fixed across frames.
        VFXHelper.Firing.golemAssemble(layers, pose.last().pose(), cam, Vec3.ZERO, golem.getBbHeight(), assemble,
                BODY_RGB, RUNE_RGB, golem.getUUID().getLeastSignificantBits());
        // Emit must follow golemAssemble, or nothing reaches the buffers.
        layers.emit(buffers, pose.last().pose());
        super.render(golem, yaw, partial, pose, buffers, light);
    }
}
