/*
 * Renders Zeldris in two passes. First GeckoLib draws the body, and along the way the sword and
 * cosmetic layers record bone-space matrices and blade endpoints. Then render() combines those
 * captures with the entity's action, stage and action age to emit wings, aura, blade fire and
 * effects specific to each action. Both layers are reset at the start of every frame so captures
 * from an earlier frame are never reused. Culling is widened by the configured effect sizes so the
 * effects stay drawn while the body itself is off screen.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.ZeldrisConfig;
import com.github.ixrotro.trnightmare.entity.demon.ZeldrisEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** GeckoLib body plus the demon-clan cosmetic layer and action VFX. */
public class ZeldrisRenderer extends GeoEntityRenderer<ZeldrisEntity> {

    /**
     * Number of ticks over which the ascend wings grow from absent to full.
     */
    private static final float WING_GROW_TICKS = 15f;
    /**
     * Number of ticks the wings take to open at the start of actions 6 to 8 and to close at their
     * end.
     */
    private static final float WING_SPREAD_TICKS = 8f;
    /**
     * Spread used for all other actions and at the very start and end of actions 6 to 8.
     */
    private static final float WING_REST_SPREAD = 0.15f;

    private final ZeldrisSwordLayer swordLayer;
    private final ZeldrisCosmeticLayer cosmeticLayer;

    public ZeldrisRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ZeldrisModel());
        shadowRadius = 0.6f;
        swordLayer = new ZeldrisSwordLayer(this);
        cosmeticLayer = new ZeldrisCosmeticLayer(this);
        addRenderLayer(swordLayer);
        addRenderLayer(cosmeticLayer);
    }

    @Override
    public boolean shouldRender(ZeldrisEntity entity, Frustum culler, double camX, double camY, double camZ) {
        // The entity's own distance check still has to pass before the widened frustum test runs.
        if (!entity.shouldRender(camX, camY, camZ)) {
            return false;
        }
        ZeldrisConfig cfg = ZeldrisConfig.get();
        // The box grows by the largest of hellblaze length, nebula radius and 18, plus 6 and the
        // dies irae radius; values 20, 12 and 10 give 20 + 6 + 10 = 36 blocks.
        double reach = Math.max(Math.max(cfg.hellblazeLength, cfg.nebulaRadius), 18.0)
                + 6.0 + cfg.diesIraeRadius;
        return culler.isVisible(entity.getBoundingBox().inflate(reach));
    }

    private static float wingPresent(int action, int stage, float age) {
        // At stage zero or below, no wings are shown at all.
        if (stage <= 0) return 0f;
        // Ascend (action 8) grows the wings in from age 25 during stage 1.
        if (action == 8
                && stage == 1
                && age >= 25f) {
            // Age 25 gives 0, age 32.5 gives 0.5 and age 40 onward gives 1; before age 25 the
            // condition fails and full wings are returned.
            return Mth.clamp((age - 25f)
                    / WING_GROW_TICKS, 0f, 1f);
        }
        return 1f;
    }

    private static float wingSpread(int action, float age) {
        // Action lengths in ticks; any other action keeps the resting spread.
        int length = switch (action) {
            case 6 -> 62; // nebula
            case 7 -> 44; // dies irae
            case 8 -> 50; // ascend
            default -> 0;
        };
        if (length == 0) {
            return WING_REST_SPREAD;
        }
        // The wings open over the first 8 ticks and close over the last 8; for nebula (62 ticks)
        // at age 4, open = 0.5 and the spread is 0.15 + 0.5 * 0.85 = 0.575.
        float open = Mth.clamp(Math.min(age, length - age)
                / WING_SPREAD_TICKS, 0f, 1f);
        return Mth.lerp(open, WING_REST_SPREAD, 1f);
    }

    @Override
    public void render(ZeldrisEntity entity, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // The captures are cleared before super.render, because GeckoLib fills them in while it
        // renders the bones.
        swordLayer.beginFrame();
        cosmeticLayer.beginFrame();
        super.render(entity, yaw, partial, pose, buffers, light);

        ZeldrisConfig cfg = ZeldrisConfig.get();
        float t = entity.tickCount + partial;
        // Camera offset from the entity's interpolated position, in the entity-local frame the
        // effects are built in.
        Vec3 campos = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partial));
        float bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        // A pitch of 0 gives a horizontal forward vector along the smoothed body yaw.
        Vec3 forward = Vec3.directionFromRotation(0f, bodyYaw);
        float height = entity.getBbHeight();
        int action = entity.action();
        int stage = entity.stage();
        float age = entity.actionAge(partial);
        // While dying, alpha fades over 20 ticks; deathTime 10 with partial 0 gives 0.5, and from
        // tick 20 onward it stays at 0.
        float alpha = entity.deathTime > 0
                ? 1f - Mth.clamp((entity.deathTime + partial) / 20f, 0f, 1f)
                : 1f;
        // The entity id is the seed, so the value stays the same from frame to frame for this
        // entity.
        long seed = entity.getId();
        // Chest point at 55% of the bounding box height, relative to the entity's feet.
        Vec3 chest = new Vec3(0, height * 0.55, 0);

        // The wing amount includes the death fade, and the cosmetic layer skips the wings once the
        // amount is 0.01 or below.
        cosmeticLayer.draw(buffers, t, wingSpread(action, age), wingPresent(action, stage, age) * alpha);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.zeldrisAura(layers, null, campos, height, stage, t, alpha, seed);
        // Blade fire appears only on frames in which the Sword bone was rendered and its endpoints
        // captured.
        if (swordLayer.captured()) {
            // The blade points were captured in the bone-render pose space; fold
            // them back into the renderer's entity-local space.
            Matrix4f toEntity = new Matrix4f(pose.last().pose()).invert();
            Vector3f base = toEntity.transformPosition(swordLayer.base(), new Vector3f());
            Vector3f tip = toEntity.transformPosition(swordLayer.tip(), new Vector3f());
            VFXHelper.Firing.zeldrisBladeFire(layers, null, campos,
                    new Vec3(base), new Vec3(tip), stage, t, alpha, seed);
        }
        switch (action) {
            // Each effect's timeline is the action age minus a start tick for that action; the
            // single slash begins at age 6.
            case 1 -> VFXHelper.Firing.zeldrisSlash(layers, null, campos,
                    chest, forward, age - 6f, (float) cfg.slashReach, 0.5f, stage, seed);
            case 2 -> {
                // One slash per CROSS_HITS entry, each with its own tilt and a seed offset by its
                // index so the three differ.
                float[] tilts = {0.7f, 2.4415927f, (float) Math.PI * 0.5f};
                for (int i = 0; i < tilts.length; i++) {
                    VFXHelper.Firing.zeldrisSlash(layers, null, campos, chest, forward,
                            age - ZeldrisEntity.CROSS_HITS[i], (float) cfg.slashReach,
                            tilts[i], stage, seed + i);
                }
            }
            case 3 -> VFXHelper.Firing.zeldrisThrust(layers, null, campos,
                    chest, forward, age - 5f, (float) cfg.slashReach, stage, seed);
            case 4 -> VFXHelper.Firing.zeldrisProclaim(layers, null, campos,
                    chest, age - 14f, seed);
            case 5 -> {
                // Hellblaze runs from 0.6 blocks ahead of the chest to hellblazeLength ahead along
                // the forward vector.
                Vec3 start = chest.add(forward.scale(0.6));
                VFXHelper.Firing.zeldrisHellblaze(layers, null, campos,
                        start, chest.add(forward.scale(cfg.hellblazeLength)), age - 14f, seed);
            }
            case 6 -> VFXHelper.Firing.zeldrisNebula(layers, null, campos, chest,
                    (float) cfg.nebulaRadius, (float) cfg.nebulaBurstRadius,
                    age, 10f, 50f, seed);
            case 7 -> VFXHelper.Firing.zeldrisDiesIrae(layers, null, campos,
                    forward.scale(6.0), (float) cfg.diesIraeRadius, age, 28f,
                    seed);
            case 8 -> VFXHelper.Firing.zeldrisAscend(layers, null, campos, chest,
                    (float) cfg.ascendRadius, age, 25f, stage, seed);
            default -> {
            }
        }
        // All effects are emitted in the renderer's current pose, the same entity-local space the
        // blade points were converted into.
        layers.emit(buffers, pose.last().pose());
    }
}
