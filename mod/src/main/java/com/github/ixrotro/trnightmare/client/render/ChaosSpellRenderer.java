/*
 * Renders a chaos spell entity by switching on its kind and queuing the matching effect into one
 * VFXHelper.Layers set. Every effect is placed relative to the entity's interpolated position, so
 * Vec3.ZERO is the entity itself. Nothing is drawn until the queued layers are emitted with the
 * current pose matrix, after which the base renderer runs.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.cath.ChaosSpellEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Draws chaos spell effects via the shared {@link VFXHelper}. */
public class ChaosSpellRenderer extends EntityRenderer<ChaosSpellEntity> {
    public ChaosSpellRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    /** Starfall rains stars across a whole arena - wider than the entity's own box, so widen its culling radius. */
    @Override public boolean shouldRender(ChaosSpellEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Starfall gets a fixed 32-block margin because its stars land at points away from the
        // entity; other kinds use their radius plus 4.
        double r = entity.kind() == ChaosSpellEntity.Kind.STARFALL ? 32.0 : entity.radius() + 4.0;
        return frustum.isVisible(entity.getBoundingBox().inflate(r));
    }

    @Override public ResourceLocation getTextureLocation(ChaosSpellEntity entity) { return TextureAtlas.LOCATION_BLOCKS; }

    @Override
    public void render(ChaosSpellEntity entity, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int packed) {
        float age = entity.age(pt);
        // toCam is the camera's offset from the entity, in the same entity-relative space the
        // effects use.
        Vec3 eye = entity.getPosition(pt), toCam = entityRenderDispatcher.camera.getPosition().subtract(eye);
        VFXHelper.Layers L = new VFXHelper.Layers();
        long seed = entity.seed();
        switch (entity.kind()) {
            case BURST -> VFXHelper.Firing.chaosBurst(L, null, toCam, Vec3.ZERO, age, entity.radius(), seed);
            case DOMAIN -> VFXHelper.Firing.chaosDomain(L, null, toCam, Vec3.ZERO, age, entity.life(), entity.radius(), seed);
            case STAR -> {
                // A negative burstAt means the star has not burst yet, so the travelling orb is
                // drawn. Otherwise the burst's age counts from burstAt: age 30 with burstAt 25
                // gives a burst 5 ticks old.
                if (entity.burstAt() < 0) VFXHelper.Firing.chaosOrb(L, null, toCam, Vec3.ZERO, entity.dir(), age, 0.32, 1.0f);
                else VFXHelper.Firing.chaosBurst(L, null, toCam, Vec3.ZERO, age - entity.burstAt(), entity.radius(), seed);
            }
            case REWRITE -> VFXHelper.Firing.chaosRewrite(L, null, toCam, Vec3.ZERO, age, 14f, entity.radius(), seed);
            case STARFALL -> {
                // each star dives for 12 ticks before its landing tick, then bursts where it lands
                for (int s = 0; s < entity.count(); s++) {
                    int land = ChaosSpellEntity.starLand(s);
                    // dive goes from 0 to 1 over the 12 ticks ending at the landing tick. With
                    // land 40 and age 34, (34 - 28) / 12 = 0.5. Before tick 28 it is negative and
                    // nothing is drawn for that star.
                    float dive = (age - (land - 12)) / 12f;
                    Vec3 point = entity.starPoint(s);
                    if (dive >= 0f && dive < 1f) {
                        VFXHelper.Firing.chaosStarfall(L, null, toCam, point, dive, age, 0.4, 1.0f, seed * 31L + s);
                    } else if (dive >= 1f) {
                        // The burst sits 0.3 above the landing point, is aged from the landing
                        // tick and takes a per-star seed.
                        VFXHelper.Firing.chaosBurst(L, null, toCam, point.add(0.0, 0.3, 0.0), age - land,
                                entity.radius(), seed + s);
                    }
                }
            }
            default -> { }
        }
        L.emit(buffers, pose.last().pose());
        super.render(entity, yaw, pt, pose, buffers, packed);
    }
}
