/*
 * Draws the Abyss core and its ray in one of three phases, chosen from the entity's state: the ray
 * once it has fired, a shrinking core after release, and a growing core before release. Every
 * effect call builds into one VFXHelper.Layers in coordinates relative to the entity's
 * interpolated position. The layers are emitted once with the current pose matrix, and then the
 * base renderer runs. The core sits at the owner's palm whenever the owner is known on the client.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.beam.DeathStreakEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Renders the Abyss core and its ray in every phase of its entity. */
public class DeathStreakRenderer extends EntityRenderer<DeathStreakEntity> {

    public DeathStreakRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /** Always drawn, so the ray does not vanish when the core leaves the frustum. */
    @Override
    public boolean shouldRender(DeathStreakEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(DeathStreakEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DeathStreakEntity entity, float yaw, float pt,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Interpolated age in ticks; it drives the growth, the compression timing and the ray
        // clock.
        float gt = entity.tickCount + pt;
        // Interpolated position, so the origin moves smoothly between ticks.
        Vec3 center = entity.getPosition(pt);
        // The renderer is placed so that local origin == center; recentre there.
        Vec3 c = entityRenderDispatcher.camera.getPosition().subtract(center);
        var L = new VFXHelper.Layers();
        float reach = entity.getCoreRadius();

        if (entity.hasFired()) {
            // Ray time starts only after the release tick plus the whole compression. Example:
            // released at 100 with 10 compress ticks, so at gt 115 the ray is 5 ticks old.
            float t = gt - entity.getReleasedAt() - entity.getCompressTicks();
            // The ray runs from the core at the local origin to its end, which is converted into
            // the same centre-relative space.
            VFXHelper.Firing.deathRay(L, null, c, Vec3.ZERO,
                    entity.getRayEnd().subtract(center), t,
                    entity.getRayTicks(), entity.getRayWidth(), entity.getId());
        } else {
            // Without a known owner the core stays at the entity centre.
            Vec3 palm = Vec3.ZERO;
            LivingEntity owner = entity.getOwnerClient();
            if (owner != null) {
                palm = DeathStreakEntity.palmPosition(owner, pt).subtract(center);
            }
            // Charge fraction, for example 30 of 60 gives 0.5.
            float charge = (float) entity.getCharge() / entity.getMaxCharge();

            if (!entity.isReleased()) {
                // Forming and charging: the core grows in at the palm.
                float form = VFXHelper.MathHelper.easeOutCubic(
                        VFXHelper.MathHelper.grow(gt, 8.0F));
                // The eased growth value scales the radius and is also passed on as its own
                // argument.
                VFXHelper.Firing.abyssCore(L, null, c, palm, gt,
                        reach * form, charge, form, false, entity.getId());
            } else {
                // Compressing: the core shrinks down to a point.
                float t = Math.min(1.0F,
                        (gt - entity.getReleasedAt()) / entity.getCompressTicks());
                float size = 1.0F - VFXHelper.MathHelper.easeOutCubic(t) * 0.9F;
                // The time is tripled and charge and form are pinned at 1, so the compressing core
                // animates faster and at full strength.
                VFXHelper.Firing.abyssCore(L, null, c, palm, gt * 3.0F,
                        reach * size, 1.0F, 1.0F, false, entity.getId());
            }
        }
        L.emit(buffers, pose.last().pose());
        // The base renderer still runs after the effect, for things such as the name tag.
        super.render(entity, yaw, pt, pose, buffers, packedLight);
    }
}
