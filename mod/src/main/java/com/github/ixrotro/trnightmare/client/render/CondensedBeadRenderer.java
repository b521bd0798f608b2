/*
 * Draws one bead entity either as a flying bead or as its dispersal burst, picked each frame by
 * the entity's dispersing flag. Both branches queue geometry into a fresh layer set at the
 * entity's own interpolated position, using a camera offset relative to that point. The layers are
 * then emitted with the pose stack's current matrix before the base renderer runs.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.disaster.CondensedBeadEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Draws one Condensed bead. While flying it is drawn as a bead; once it disperses
 *  the same renderer draws the burst at the bead's position. */
public class CondensedBeadRenderer extends EntityRenderer<CondensedBeadEntity> {

    /**
     * Passed to both the bead and the burst, so the burst starts at the size the bead was drawn.
     */
    private static final float SIZE = 0.32f;

    public CondensedBeadRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public boolean shouldRender(CondensedBeadEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Never culled.
        return true;
    }

    @Override public ResourceLocation getTextureLocation(CondensedBeadEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override public void render(CondensedBeadEntity entity, float yaw, float partialTick,
                                 PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // The effect is drawn at Vec3.ZERO, so the camera is given relative to the interpolated
        // position to keep the bead smooth between ticks.
        Vec3 camera = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));
        // The id stays the same for the entity's whole life, so its per-bead variation does not
        // flicker from frame to frame or jump when the bead switches to its burst.
        long seed = entity.getId();
        VFXHelper.Layers L = new VFXHelper.Layers();

        if (entity.dispersing()) {
            float since = entity.sinceBurst(partialTick);
            VFXHelper.Firing.condensedBeadBurst(L, null, camera, Vec3.ZERO, since, 14f, SIZE, 1f, seed);
        } else {
            float age = entity.age(partialTick);
            Vec3 velocity = entity.getDeltaMovement();
            // The age/12 argument is not clamped: at age 6 it is 0.5, and after 12 ticks it goes
            // above 1.
            VFXHelper.Firing.condensedBead(L, null, camera, Vec3.ZERO, velocity, age, SIZE, age / 12f, 1f, seed);
        }

        // Everything queued in L goes out in one emit, so each branch only has to add to L.
        L.emit(buffers, poseStack.last().pose());
        super.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }
}
