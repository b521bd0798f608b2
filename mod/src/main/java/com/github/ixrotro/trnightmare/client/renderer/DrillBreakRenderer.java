/*
 * Draws the drill projectile as a layered effect built in coordinates relative to the entity, with
 * the camera offset passed to every VFXHelper call. render computes one fade value from grow-in
 * and grinding state, then draws the drill head, an optional green helix trail back toward the
 * start point, and a glow disc, all into one Layers batch. The batch is emitted once with the
 * current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.renderer;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.beam.DrillBreakEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class DrillBreakRenderer extends EntityRenderer<DrillBreakEntity> {

    /**
     * Packed RGB colours: gold for the drill body and edge, green and pale green for the trail and
     * disc.
     */
    private static final int GOLD = 0xC8961E;
    private static final int GOLD_EDGE = 0xFFF2A8;
    private static final int SPIRAL_GREEN = 0x4CFF6A;
    private static final int SPIRAL_CORE = 0xD8FFD0;
    /**
     * Upper bound on the trail length in blocks, so a long flight draws at most 14 blocks of wake.
     */
    private static final double MAX_WAKE = 14.0;

    public DrillBreakRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(DrillBreakEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Always renders, skipping frustum culling, since the trail can reach far beyond the
        // entity's box.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(DrillBreakEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DrillBreakEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float age = entity.tickCount + partialTicks;
        Vec3 pos = entity.getPosition(partialTicks);
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);
        Vec3 dir = entity.getDir();
        float r = entity.getRadius();
        float len = r * 2.8F;
        boolean grinding = entity.isGrinding();

        float fade = 1F;
        if (grinding) {
            float ticksLeft = entity.getGrindTicks() - (age - entity.getGrindStart());
            // While grinding, the effect fades out over its last 8 ticks; e.g. grindTicks 40,
            // grindStart 10, age 45 gives ticksLeft 5 and fade 0.625.
            fade = Mth.clamp(ticksLeft / 8F, 0F, 1F);
        }
        fade *= VFXHelper.MathHelper.grow(age, 2F);
        // A near-zero fade returns before anything is queued, so super.render is skipped as well.
        if (fade <= 0.01F) return;

        VFXHelper.Layers l = new VFXHelper.Layers();
        // The drill head sits len behind the entity along dir; with radius 1 that is 2.8 blocks
        // back.
        Vec3 rel = dir.scale(-len);
        VFXHelper.Firing.drill(l, null, cam, rel, dir, age, len, r, 3, 1.5F,
                grinding ? 1.1F : 0.75F, GOLD, GOLD_EDGE, fade, grinding ? 1.0F : 0.25F, entity.getId());

        // Fading comet trail of the bored-out stripe.
        Vec3 start = entity.getStart().subtract(pos);
        // Trail length is the distance from the drill head back to the start point, capped at
        // MAX_WAKE.
        double wake = Math.min(start.subtract(rel).length(), MAX_WAKE);
        if (wake > 0.3) {
            var basis = VFXHelper.MathHelper.Basis.of(dir);
            Vec3 wakeStart = rel.subtract(dir.scale(wake));
            // About one segment per 0.4 blocks, held to 2..64; a 14-block wake gives 35 segments
            // and a 0.5-block wake gives 2.
            int segs = Mth.clamp((int) (wake / 0.4), 2, 64);
            Vec3[] spine = VFXHelper.Beams.spine(wakeStart, dir, wake, segs);
            float[] prof = VFXHelper.Beams.profile(VFXHelper.Beams.WidthProfile.COMET, wake, segs);
            VFXHelper.Beams.helixStrands(l.glow, null, cam, basis, spine, prof, wake, r * 0.9F, 2,
                    age * 0.45F, 0.7D, SPIRAL_GREEN, SPIRAL_CORE, fade * 0.85F);
            VFXHelper.Beams.layered(l.glow, null, cam, spine, prof, r * 0.6F,
                    VFXHelper.Beams.layers(SPIRAL_GREEN, GOLD_EDGE), age, 0.05F, fade * 0.5F);
        }

        VFXHelper.Billboards.glowDisc(l.glow, null, rel, cam, r * 1.6F, SPIRAL_GREEN, fade * 0.35F, 20);
        l.emit(bufferSource, poseStack.last().pose());
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }
}
