package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.DarrenheartConfig;
import com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Darrenheart in each of its forms (spear, guardian, sunflower, increase, Yggdra plate) purely from
 * {@link VFXHelper.Firing} effects, with a morph burst where a form appears or dissolves.
 */
public class DarrenheartRenderer extends EntityRenderer<DarrenheartEntity> {

    /** World-up. */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    public DarrenheartRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(DarrenheartEntity entity, Frustum frustum, double x, double y, double z) {
        // Never culled, because forms are drawn away from the entity's own position: on the
        // owner's shoulder, at the owner's torso, or out to the volley's landing spots.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(DarrenheartEntity entity) {
        // Only fills the required override. The drawing below goes through the effect layers.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DarrenheartEntity entity, float yaw, float tick, PoseStack pose, MultiBufferSource buffers, int light) {
        float particlesTime = entity.age(tick);
        float alpha = entity.alpha(tick);
        Vec3 pos = entity.getPosition(tick);
        // Everything below is drawn relative to the entity, so the camera is too.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);
        Vec3 dir = entity.dir();
        long seed = entity.getId();
        float scale = entity.scale();
        float sinceAction = entity.sinceAction(tick);
        LivingEntity owner = entity.ownerClient();

        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Where and how large the morph burst is drawn, overridden per form.
        Vec3 burstCenter = Vec3.ZERO;
        float burstSize = 1.2f;
        boolean expresses = true;

        switch (entity.form()) {
            case SUNFLOWER -> {
                // Growth over the first 40 ticks, then the bloom over the next 20.
                float windUp = particlesTime / 40f;
                // Negative before tick 40 and not clamped here. For example, tick 30 gives -0.5
                // and tick 60 gives 1.
                float flowering = (particlesTime - 40f) / 20f;
                // Short charge flash right after an action.
                float holding = sinceAction < 8f ? 1f - sinceAction / 8f : 0f;
                VFXHelper.Firing.darrenheartSunflower(layers, null, cam, Vec3.ZERO, dir,
                        particlesTime, scale, windUp, flowering, holding, alpha, seed);

                // The seed volley: one projectile per seed from the flower core to its landing spot.
                int blades = Math.max(1, entity.count());
                // Must stay in step with the 14f and 3f passed to the volley below. With 5 blades
                // the volley lasts 14 + 15 + 12 = 41 ticks.
                float volleyLife = 14 + blades * 3 + 12;
                if (sinceAction < volleyLife) {
                    Vec3 core = VFXHelper.Firing.darrenheartSunflowerCore(Vec3.ZERO, dir, particlesTime, scale, windUp);
                    // Entity-relative, like everything drawn here.
                    Vec3 apex = entity.point().subtract(pos);
                    long volleySeed = entity.volleySeed();
                    double spread = DarrenheartConfig.get().sunflowerSpread;
                    Vec3[] pending = new Vec3[blades];
                    for (int k = 0; k < blades; k++) {
                        // Each landing spot comes from the volley seed and the seed's index,
                        // spread around the apex.
                        pending[k] = apex.add(DarrenheartEntity.volleyOffset(volleySeed, k, spread));
                    }
                    VFXHelper.Firing.darrenheartSunVolley(layers, null, cam, core, pending, sinceAction, 14f, 3f, scale * 0.03f, alpha, volleySeed);
                }
                burstSize = 2.5f;
            }

            case GUARDIAN -> {
                int phase = entity.state();
                Vec3 rest = Vec3.ZERO;
                Vec3 heading = dir;
                // Scales with the owner's size.
                float formScale = scale * (owner != null ? owner.getScale() : 1f);
                // State 0 rides on the owner's shoulder.
                if (phase == 0 && owner != null) {
                    rest = DarrenheartEntity.shoulder(owner, tick).subtract(pos);
                    heading = DarrenheartEntity.bodyForward(owner, tick);
                }
                // Kept at 1 or more even if the config holds 0 or a negative value.
                int strikeInterval = Math.max(1, DarrenheartConfig.get().guardianStrikeInterval);
                VFXHelper.Firing.darrenheartGuardian(layers, null, cam, rest, heading, particlesTime, formScale, phase,
                        sinceAction, entity.sinceSwat(tick), strikeInterval, alpha, seed);
                // Health bar above the guardian once it has taken damage.
                if (entity.health() < 0.999f) {
                    // The bar sits 1.25 × formScale + 0.2 above the rest point, so 1.45 at
                    // formScale 1.
                    VFXHelper.Firing.chastiefolHealthBar(layers, null, cam, rest.add(0, formScale * 1.25 + 0.2, 0), 0.7f, entity.health(), alpha);
                }
                // Burst at the guardian's mid-height.
                burstCenter = rest.add(0, formScale * 0.5, 0);
                burstSize = 0.7f;
            }

            case INCREASE -> VFXHelper.Firing.darrenheartIncrease(layers, null, cam, Vec3.ZERO, dir, particlesTime,
                        entity.count(), scale, entity.flow(), alpha, seed);

            case SPEAR -> {
                if (entity.hovering()) {
                    // A hovering spear is only drawn beside a non-player owner, standing upright at its right side.
                    if (owner == null || owner instanceof Player) {
                        expresses = false;
                    } else {
                        Vec3 fwd = DarrenheartEntity.bodyForward(owner, tick);
                        // Horizontal and perpendicular to fwd; facing +Z it gives -X.
                        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
                        // Stands out from the owner's feet by three quarters of its width.
                        Vec3 shaft = owner.getPosition(tick).add(right.scale(owner.getBbWidth() * 0.75)).subtract(pos);
                        // Tipped 0.18 toward the owner's facing; not unit length until normalised
                        // below.
                        Vec3 shaftDir = UP.add(fwd.scale(0.18));
                        VFXHelper.Firing.darrenheartSpear(layers, null, cam, shaft, shaftDir, right, scale, 0, particlesTime, alpha, 0.4f);
                        burstCenter = shaft.add(shaftDir.normalize().scale(scale * 0.8));
                        burstSize = 0.8f;
                    }
                } else {
                    Vec3 across = bladePlane(dir);
                    boolean anchored = entity.lodged();
                    // A lodged spear stops spinning; a flying one spins faster with more flow.
                    double tuftAge = anchored ? 0 : particlesTime * (0.6 + 0.8 * entity.flow());
                    // Drawn from 0.78 × scale behind the entity along dir. A lodged spear is
                    // dimmed to 0.4.
                    VFXHelper.Firing.darrenheartSpear(layers, null, cam, dir.scale(-scale * 0.78), dir, across, scale, tuftAge, particlesTime, alpha, anchored ? 0.4f : 1.0f);
                    if (anchored) {
                        VFXHelper.Firing.darrenheartLodge(layers, null, cam, dir.scale(scale * 0.2), dir, sinceAction, 1.4f, alpha, seed);
                    } else {
                        // Width grows with flow: at flow 1 it is 0.18 × scale.
                        VFXHelper.Firing.darrenheartTrail(layers, null, cam, localTrail(entity, pos), scale * (0.1f + 0.08f * entity.flow()), alpha);
                    }
                    burstSize = scale * 0.4f;
                }
            }

            case YGGDRA_PLATE -> {
                // Centred on the owner's torso.
                if (owner == null) {
                    expresses = false;
                } else {
                    Vec3 torso = owner.getPosition(tick).add(0, owner.getBbHeight() * 0.5, 0).subtract(pos);
                    VFXHelper.Firing.darrenheartKillerFairy(layers, null, cam, torso, dir, entity.state(), sinceAction,
                            6f, 24f, entity.point().subtract(pos), particlesTime, alpha, seed * 7 + entity.actionTick());
                    burstCenter = torso;
                    burstSize = 1.6f;
                }
            }

            // Unknown forms draw nothing, not even the morph burst.
            default -> expresses = false;
        }

        if (expresses) {
            // The appear burst runs on the entity's age. The dissolve burst takes seed + 1 so the
            // two differ.
            VFXHelper.Firing.darrenheartMorph(layers, null, cam, burstCenter, particlesTime, burstSize, 1.0f, seed);
            // A second burst while the form dissolves.
            if (entity.dissolving()) {
                VFXHelper.Firing.darrenheartMorph(layers, null, cam, burstCenter, entity.dissolve(tick) * 14f,
                        burstSize, 1.0f, seed + 1);
            }
        }

        layers.emit(buffers, pose.last().pose());
        super.render(entity, yaw, tick, pose, buffers, light);
    }

    /** The entity's trail points, in this entity's local frame, for {@link VFXHelper.Firing#darrenheartTrail}. */
    private static Vec3[] localTrail(DarrenheartEntity entity, Vec3 pos) {
        // Overwrites the returned array's entries in place, turning world points into offsets from
        // pos.
        Vec3[] trail = entity.trailPoints(pos);
        for (int i = 0; i < trail.length; i++) {
            trail[i] = trail[i].subtract(pos);
        }
        return trail;
    }

    /**
     * A stable in-plane axis for the blade: world-up with its component along {@code dir} removed, falling back to +X
     * when that is degenerate.
     */
    private static Vec3 bladePlane(Vec3 dir) {
        // Removes dir's part of world-up, which only holds when dir is unit length. A
        // near-vertical dir leaves under 0.001 of length, so +X is used instead.
        Vec3 across = UP.subtract(dir.scale(dir.y));
        return across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
    }
}
